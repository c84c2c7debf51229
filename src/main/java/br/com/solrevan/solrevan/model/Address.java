package br.com.solrevan.solrevan.model;

/**
 * Holder of one CEP lookup result.
 */
public class Address {
    private Current mCurrent;

    public Current getMCurrent() {
        return mCurrent;
    }

    public void setMCurrent(Current mCurrent) {
        this.mCurrent = mCurrent;
    }
}
