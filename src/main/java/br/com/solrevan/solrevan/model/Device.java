/*
 * A plain Serializable bean of eleven strings, one boolean and one list, each with a getter and
 * setter and no validation. Unset strings and the list read back as null, and the boolean reads
 * back as false. fcmToken and pushToken are separate fields, and nothing here keeps them in step.
 */
package br.com.solrevan.solrevan.model;

import java.io.Serializable;
import java.util.List;

/**
 * Device record under root/userDevice/<uid>/<androidId>; the IP list stays null until set.
 */
public class Device implements Serializable {
    private String fcmToken;
    private String model;
    private String operationSystem;
    private String pushToken;
    private String deviceName;
    /**
     * A String rather than a boolean, and the class places no limit on its values.
     */
    private String activeDevice;
    private String version;
    /**
     * A primitive, so a new instance starts at false and cannot hold null; its getter uses the isX
     * form that bean naming allows for booleans.
     */
    private boolean pushNotificationEnabled;
    /**
     * Coordinates are text here, unlike the double fields of TripLocation, so a caller starting
     * from a Location has to format the numbers itself.
     */
    private String lat;
    private String lng;
    private String time;
    /**
     * setIps stores the caller's list reference, and getIps returns that same list, so changes
     * made through either reference show in the record.
     */
    private List<UserIP> ips;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOperationSystem() {
        return operationSystem;
    }

    public void setOperationSystem(String operationSystem) {
        this.operationSystem = operationSystem;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getActiveDevice() {
        return activeDevice;
    }

    public void setActiveDevice(String activeDevice) {
        this.activeDevice = activeDevice;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<UserIP> getIps() {
        return ips;
    }

    public void setIps(List<UserIP> ips) {
        this.ips = ips;
    }
}
