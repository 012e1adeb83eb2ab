/*
 * Holds the user's settings as read from a JSON object: read-notification flags, display name,
 * email, a username flag and two timers. Missing booleans become false, missing timers become NaN,
 * and missing strings become empty text.
 */
package com.zalnonor.fyeo.modeles;

import android.util.Log;

import org.json.JSONObject;

public class UserSettings {
    private boolean sendReadNotification;
    private boolean acceptReadNotification;
    private String displayName;
    private double displayTimer;
    private boolean username;
    private String email;
    private double logoutTimer;

    public UserSettings() {
    }

    public UserSettings(JSONObject data) {
        /*
         * reception des parametre settings
         * variables :
         *      acceptReadNotification : boolean
         *      displayName : String
         *      sendReadNotification : boolean
         *      logoutTimer : double
         *      displayTimer : double
         *      username : boolean
         *      email : String
         */
        this.sendReadNotification = data.optBoolean("sendReadNotification");
        this.acceptReadNotification = data.optBoolean("acceptReadNotification");
        this.displayName = data.optString("displayName");
        // A displayName whose text is null in any letter case, such as "NULL", is stored as "",
        // the same result as a missing key.
        if (this.displayName.equalsIgnoreCase("null")) {
            displayName = "";
        }
        // Logged under the tag FYEO2 after the replacement, so the log shows the value actually
        // kept.
        Log.d("FYEO2","Display name:"+this.displayName);
        this.displayTimer = data.optDouble("displayTimer");
        // optBoolean also accepts the strings "true" and "false" in any letter case; any other
        // value gives false.
        this.username = data.optBoolean("username");
        this.email= data.optString("email");
        // logoutTimer and displayTimer become NaN when missing or not numeric, and every ordered
        // comparison against NaN is false.
        this.logoutTimer = data.optDouble("logoutTimer");
    }

    // Getters Setters
    public boolean getSendReadNotification() {
        return sendReadNotification;
    }

    public void setSendReadNotification(boolean sendReadNotification) {
        this.sendReadNotification = sendReadNotification;
    }

    public boolean getAcceptReadNotification() {
        return acceptReadNotification;
    }

    public void setAcceptReadNotification(boolean acceptReadNotification) {
        this.acceptReadNotification = acceptReadNotification;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getDisplayTimer() {
        return displayTimer;
    }

    public void setDisplayTimer(double displayTimer) {
        this.displayTimer = displayTimer;
    }

    public boolean getUsername() {
        return username;
    }

    public void setUsername(boolean username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public double getLogoutTimer() {
        return logoutTimer;
    }

    public void setLogoutTimer(double logoutTimer) {
        this.logoutTimer = logoutTimer;
    }
}
