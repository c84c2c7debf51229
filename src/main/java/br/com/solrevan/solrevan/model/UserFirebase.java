/*
 * Serializable profile of an app user: contact data, login fields, status values, two numeric ids
 * and three boolean flags. Most setters take any Object and convert it to a String, an int or a
 * Boolean. When that conversion throws, as it does for null, they store a fallback. Most string
 * getters turn null into a single space, and a few turn it into "". The public fields can be read
 * directly, which skips these getter fallbacks.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;

public class UserFirebase implements Serializable  {

    /**
     * The three Boolean fields (ratedApp, zoomLogin, eventSent) are private wrappers that start as
     * null. Their getters return false until a setter runs.
     */
    private Boolean ratedApp;
    public String name;
    public String email;
    public String cellphone;
    public String password;
    private Boolean zoomLogin;
    public String pin;
    public String status;
    public String solrevanStatus;
    public int idMysql;
    public int idInvers;
    public String facebookID;
    public String facebookToken;
    public String cpf;
    public String uId;
    public int birthDate;
    public String gender;
    private Boolean eventSent;

    /**
     * Null reads as a single space, but a failed setter stores "". A missing value can therefore
     * be either " " or "", and the same applies to the other getters that use " ".
     */
    public String getCellphone() {
        if(this.cellphone != null)
            return this.cellphone;
        else
            return " ";
    }

    /**
     * A null argument makes toString() throw, and "" is stored. Every String-from-Object setter in
     * this class follows this pattern.
     */
    public void setCellphone(Object cellphone) {
        try{
            this.cellphone = cellphone.toString();
        }catch(Exception e){
            this.cellphone = "";
        }
    }

    public String getCpf() {
        if(this.cpf != null)
            return this.cpf;
        else
            return " ";
    }

    public void setCpf(Object cpf) {
        try{
            this.cpf = cpf.toString();
        }catch(Exception e){
            this.cpf = "";
        }
    }

    public String getFacebookID() {
        if(this.facebookID != null)
            return this.facebookID;
        else
            return " ";
    }

    public void setFacebookID(Object facebookID) {
        try{
            this.facebookID = facebookID.toString();
        }catch(Exception e){
            this.facebookID = "";
        }
    }

    /**
     * Unlike getFacebookID, a null token reads as "" rather than as a space.
     */
    public String getFacebookToken() {
        if(this.facebookToken != null)
            return this.facebookToken;
        else
            return "";
    }

    public void setFacebookToken(Object facebookToken) {
        try{
            this.facebookToken = facebookToken.toString();
        }catch(Exception e){
            this.facebookToken = "";
        }
    }

    public int getIdInvers() {
        return idInvers;
    }

    /**
     * Parses the argument's text as an int. Null, decimals such as "7.0", or numbers outside the
     * int range make the parse throw, and 0 is stored. The same applies to setIdMysql.
     */
    public void setIdInvers(Object idInvers) {
        try{
            this.idInvers = Integer.parseInt(idInvers.toString());
        }catch(Exception e){
            this.idInvers = 0;
        }
    }

    public int getIdMysql() {
        return idMysql;
    }

    public void setIdMysql(Object idMysql) {
        try{
            this.idMysql = Integer.parseInt(idMysql.toString());
        }catch(Exception e){
            this.idMysql = 0;
        }
    }

    public String getName() {
        if(this.name != null)
            return this.name;
        else
            return " ";
    }

    public void setName(Object name) {
        try{
            this.name = name.toString();
        }catch(Exception e){
            this.name = "";
        }
    }

    public String getStatus() {
        if(this.status != null)
            return this.status;
        else
            return " ";
    }

    public void setStatus(Object status) {
        try{
            this.status = status.toString();
        }catch(Exception e){
            this.status = "";
        }
    }

    public String getEmail() {
        if(this.email != null)
            return this.email;
        else
            return " ";
    }

    public void setEmail(Object email) {
        try{
            this.email = email.toString();
        }catch(Exception e){
            this.email = "";
        }
    }

    public String getPassword() {
        if(this.password != null)
            return this.password;
        else
            return " ";
    }

    public void setPassword(Object password) {
        try{
            this.password = password.toString();
        }catch(Exception e){
            this.password = "";
        }
    }

    public String getPin() {
        if(this.pin != null)
            return this.pin;
        else
            return "";
    }

    public void setPin(Object pin) {
        try{
            this.pin = pin.toString();
        }catch(Exception e){
            this.pin = "";
        }
    }

    /**
     * Stored as a plain int with no conversion, and it reads as 0 until set.
     */
    public int getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(int birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Takes a String and stores it unchanged, and the getter has no null fallback.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSolrevanStatus() {
        if(this.solrevanStatus != null)
            return this.solrevanStatus;
        else
            return "";
    }

    public void setSolrevanStatus(Object solrevanStatus) {
        try{
            this.solrevanStatus = solrevanStatus.toString();
        }catch(Exception e){
            this.solrevanStatus = "";
        }
    }

    public String getuId() {
        if(this.uId != null)
            return this.uId;
        else
            return " ";
    }

    public void setuId(Object uId) {
        try{
            this.uId = uId.toString();
        }catch(Exception e){
            this.uId = "";
        }
    }

    public Boolean getRatedApp() {
        if(this.ratedApp != null)
            return this.ratedApp;
        else
            return false;
    }

    public void setRatedApp(Object ratedApp) {
        try{
            // Boolean.parseBoolean gives true only for the text "true", in any case. So "TRUE"
            // becomes true, while "1" or "yes" become false. A null argument throws in toString()
            // and stores false. The zoomLogin and eventSent setters behave the same way.
            this.ratedApp = Boolean.parseBoolean(ratedApp.toString());
        }catch(Exception e){
            this.ratedApp = false;
        }
    }

    public Boolean getZoomLogin() {
        if(this.zoomLogin != null)
            return this.zoomLogin;
        else
            return false;
    }

    public void setZoomLogin(Object zoomLogin) {
        try{
            this.zoomLogin = Boolean.parseBoolean(zoomLogin.toString());
        }catch(Exception e){
            this.zoomLogin = false;
        }
    }

    public Boolean getEventSent() {
        if (this.eventSent != null)
            return this.eventSent;
        else
            return false;
    }

    public void setEventSent(Object eventSentFlag) {
        try{
            this.eventSent = Boolean.parseBoolean(eventSentFlag.toString());
        }catch(Exception e){
            this.eventSent = false;
        }
    }

}
