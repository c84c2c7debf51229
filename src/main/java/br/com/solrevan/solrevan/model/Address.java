package br.com.solrevan.solrevan.model;

/**
 * Holder of one CEP lookup result.
 */
public class Address {
    /**
     * Null until setmCurrent is called.
     */
    private Current mCurrent;

    public Current getmCurrent() {
        return mCurrent;
    }

    public void setmCurrent(Current mCurrent) {
        this.mCurrent = mCurrent;
    }
}
