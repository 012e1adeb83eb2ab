/*
 * Holds one received invitation, with the sender's displayName and contactLogin read from a JSON
 * object; ListeInvitation builds one per entry. A missing key leaves its field as the empty string
 * rather than null.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class Invitations {
    private String displayName;
    private String contactLogin;

    public Invitations() {
    }

    public Invitations(JSONObject data) {
        /*
         * invitation recue
         * variables :
         *     displayName : String
         *     contactLogin : String
         */
        this.displayName = data.optString("displayName");
        this.contactLogin = data.optString("contactLogin");
    }

    // Getter Setter
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public void setContactLogin(String contactLogin) {
        this.contactLogin = contactLogin;
    }
}
