/*
 * Wraps one int, which starts at 0 and is read and replaced through its getter and setter.
 */
package br.com.solrevan.solrevan.model;

public class TempZip {

    private int tempZip = 0;

    public int getTempZip() {
        return tempZip;
    }

    public void setTempZip(int tempZip) {
        this.tempZip = tempZip;
    }
}
