/*
 * Holds the summary of one received message, filled once from a JSON object and afterwards read
 * only through getters.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class Msgs {
    private int mid;
    private String displayName;
    private long timestamp;
    private int type;
    private String picture;
    private int gender;
    private int notificationState;

    /**
     * Missing keys fall back to 0 or "", so a message without type reads as type 0, outside the 1
     * to 3 range listed below.
     */
    public Msgs(JSONObject data) {
        /*
         * message recu
         * variables :
         *      mid : int
         *      displayName : String
         *      timestamp : long (secondes)
         *      type : int (1 texte, 2 smiley, 3 photo)
         *      picture : String (URL ou "null")
         *      gender : int
         *      notificationState : int
         */
        this.mid = data.optInt("mid");
        this.displayName = data.optString("displayName");
        this.timestamp = data.optLong("timestamp");
        this.type = data.optInt("type");
        this.picture = data.optString("picture");
        this.gender = data.optInt("gender");
        this.notificationState = data.optInt("notificationState");
    }

    // Getter
    public int getMid() {
        return mid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getTimestamp() {
        // The value is in seconds: a millisecond API such as Date needs it multiplied by 1000, so
        // 90 becomes 90000.
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getPicture() {
        return picture;
    }

    public int getGender() {
        return gender;
    }

    public int getNotificationState() {
        return notificationState;
    }
}
