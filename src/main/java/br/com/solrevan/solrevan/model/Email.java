/*
 * Serializable holder for an email's address, subject and body. The fields are public and the
 * setters store values unchanged, nulls included.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class Email implements Serializable  {

    public String emailAddr;
    public String emailSubj;
    public String emailBody;

    public String getEmailAddr() {
        return emailAddr;
    }

    public void setEmailAddr(String emailAddr) {
        this.emailAddr = emailAddr;
    }

    public String getEmailSubj() {
        return emailSubj;
    }

    public void setEmailSubj(String emailSubj) {
        this.emailSubj = emailSubj;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }


}
