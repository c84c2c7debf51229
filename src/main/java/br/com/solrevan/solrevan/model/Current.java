/*
 * Six string fields, each with a plain getter and setter and no validation; Address holds one
 * instance through getmCurrent and setmCurrent. Any field left unset reads back as null.
 */
package br.com.solrevan.solrevan.model;

/**
 * One CEP lookup result (ViaCEP keys cep, logradouro, complemento, bairro, localidade, uf).
 */
public class Current {
    /**
     * The accessors keep the m prefix (getmZipcode), so under bean naming the property is
     * mZipcode, not zipcode. Anything that maps this class by property name must use these names.
     */
    private String mZipcode;
    private String mStreet;
    private String mComplement;
    private String mDistrict;
    private String mCity;
    private String mState;

    public String getmZipcode() {
        return mZipcode;
    }

    public void setmZipcode(String mZipcode) {
        this.mZipcode = mZipcode;
    }

    public String getmStreet() {
        return mStreet;
    }

    public void setmStreet(String mStreet) {
        this.mStreet = mStreet;
    }

    public String getmComplement() {
        return mComplement;
    }

    public void setmComplement(String mComplement) {
        this.mComplement = mComplement;
    }

    public String getmDistrict() {
        return mDistrict;
    }

    public void setmDistrict(String mDistrict) {
        this.mDistrict = mDistrict;
    }

    public String getmCity() {
        return mCity;
    }

    public void setmCity(String mCity) {
        this.mCity = mCity;
    }

    public String getmState() {
        return mState;
    }

    public void setmState(String mState) {
        this.mState = mState;
    }
}
