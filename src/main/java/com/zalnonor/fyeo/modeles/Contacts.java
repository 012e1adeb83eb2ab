/*
 * Holds one friend-list entry read from a JSON object, plus a local selection flag that screens
 * set and read; nothing else changes after construction.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class Contacts {
    private int cid;
    private String displayName;
    private String picture;
    private int gender;
    private int notificationState;
    // Choix du contact comme destinataire dans l'ecran Send, jamais lu du JSON
    private boolean selectionne;

    /**
     * Every opt call tolerates a missing key: numbers become 0 and strings become "", so a bare {}
     * gives cid 0 and an empty name.
     */
    public Contacts(JSONObject data) {
        /*
         * contact de la liste d'amis
         * variables :
         *      cid : int
         *      displayName : String
         *      picture : String (URL ou "null")
         *      gender : int
         *      notificationState : int
         */
        this.cid = data.optInt("cid");
        this.displayName = data.optString("displayName");
        this.picture = data.optString("picture");
        this.gender = data.optInt("gender");
        this.notificationState = data.optInt("notificationState");
    }

    // Getter Setter
    public int getCid() {
        return cid;
    }

    public String getDisplayName() {
        return displayName;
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

    public boolean isSelectionne() {
        return selectionne;
    }

    public void setSelectionne(boolean selectionne) {
        // Starts false for every contact, since the JSON constructor never sets it.
        this.selectionne = selectionne;
    }
}
