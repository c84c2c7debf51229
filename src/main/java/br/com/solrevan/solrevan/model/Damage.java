/*
 * Pairs a damage name with the File of its picture. Both are stored and returned as given, with no
 * checks or conversion.
 */
package br.com.solrevan.solrevan.model;

import java.io.File;
import java.io.Serializable;

public class Damage implements Serializable  {

    private String damageName;
    private File damagePicUri;

    public String getDamageName() {
        return damageName;
    }

    public void setDamageName(String damageName) {
        this.damageName = damageName;
    }

    public File getDamagePicUri() {
        return damagePicUri;
    }

    public void setDamagePicUri(File damagePicUri) {
        this.damagePicUri = damagePicUri;
    }

}
