/*
 * Holds the signed-in user's profile and settings, either read from a JSON object or left empty by
 * the no-argument constructor; only the two timers can change afterwards, through their setters.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class UserInfo {
    private String login;
    private String displayName;
    private String email;
    private String picture;
    private int logoutTimer;
    private int displayTimer;
    private boolean username;
    private boolean sendReadNotification;
    private boolean acceptReadNotification;

    /**
     * Leaves the strings null and the numbers and flags at 0 or false, unlike the JSON
     * constructor, where missing strings become "".
     */
    public UserInfo() {
    }

    /**
     * optBoolean gives false for a missing key and also accepts the strings "true" and "false";
     * optInt gives 0, so a missing logoutTimer reads as the infinite case.
     */
    public UserInfo(JSONObject data) {
        /*
         * informations de l'utilisateur
         * variables :
         *      login : String
         *      displayName : String
         *      email : String
         *      picture : String (URL ou "null")
         *      logoutTimer : int (minutes, 0 infini)
         *      displayTimer : int (secondes)
         *      username : boolean
         *      sendReadNotification : boolean
         *      acceptReadNotification : boolean
         */
        this.login = data.optString("login");
        this.displayName = data.optString("displayName");
        this.email = data.optString("email");
        this.picture = data.optString("picture");
        this.logoutTimer = data.optInt("logoutTimer");
        this.displayTimer = data.optInt("displayTimer");
        this.username = data.optBoolean("username");
        this.sendReadNotification = data.optBoolean("sendReadNotification");
        this.acceptReadNotification = data.optBoolean("acceptReadNotification");
    }

    // Getter Setter
    public String getLogin() {
        return login;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPicture() {
        return picture;
    }

    public int getLogoutTimer() {
        return logoutTimer;
    }

    public void setLogoutTimer(int logoutTimer) {
        // Changes only this object; nothing here sends the new value anywhere.
        this.logoutTimer = logoutTimer;
    }

    public int getDisplayTimer() {
        return displayTimer;
    }

    public void setDisplayTimer(int displayTimer) {
        this.displayTimer = displayTimer;
    }

    public boolean getUsername() {
        return username;
    }

    public boolean getSendReadNotification() {
        return sendReadNotification;
    }

    public boolean getAcceptReadNotification() {
        return acceptReadNotification;
    }
}
