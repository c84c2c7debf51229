/*
 * A plain bean with Java's implied no-argument constructor and one getter/setter pair per field,
 * with no checks, so null or any text passes through exactly as set.
 */
package br.com.solrevan.solrevan.model;

/**
 * Published app version under root/appsCurrentVersion/android; both values are strings.
 */
public class AppVersion {
    private String versionCode;
    private String critical;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getCritical() {
        return critical;
    }

    public void setCritical(String critical) {
        this.critical = critical;
    }
}
