/*
 * Holds the reply to adding a contact, read from a JSON object. Missing keys take org.json
 * defaults: optDouble gives NaN for state, and optString gives an empty contactLogin.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class AddContact {
    private double state;
    private String contactLogin;

    public AddContact() {
    }

    public AddContact(JSONObject data) {
        /*
         *
         * contact ajouter
         * variables :
         *      state : double
         *      contactLogin : String
         */
        this.state = data.optDouble("state");
        this.contactLogin = data.optString("contactLogin");
    }

    // Getter Setter
    public double getState() {
        return state;
    }

    public void setState(double state) {
        this.state = state;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public void setContactLogin(String contactLogin) {
        this.contactLogin = contactLogin;
    }
}
