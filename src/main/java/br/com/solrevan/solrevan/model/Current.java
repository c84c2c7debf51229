package br.com.solrevan.solrevan.model;

/**
 * One CEP lookup result (ViaCEP keys cep, logradouro, complemento, bairro, localidade, uf).
 */
public class Current {
    private String mZipcode;
    private String mStreet;
    private String mComplement;
    private String mDistrict;
    private String mCity;
    private String mState;

    public String getMZipcode() {
        return mZipcode;
    }

    public void setMZipcode(String mZipcode) {
        this.mZipcode = mZipcode;
    }

    public String getMStreet() {
        return mStreet;
    }

    public void setMStreet(String mStreet) {
        this.mStreet = mStreet;
    }

    public String getMComplement() {
        return mComplement;
    }

    public void setMComplement(String mComplement) {
        this.mComplement = mComplement;
    }

    public String getMDistrict() {
        return mDistrict;
    }

    public void setMDistrict(String mDistrict) {
        this.mDistrict = mDistrict;
    }

    public String getMCity() {
        return mCity;
    }

    public void setMCity(String mCity) {
        this.mCity = mCity;
    }

    public String getMState() {
        return mState;
    }

    public void setMState(String mState) {
        this.mState = mState;
    }
}
