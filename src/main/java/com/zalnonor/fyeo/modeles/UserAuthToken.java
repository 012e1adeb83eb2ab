/*
 * Holds the sign-in reply: the authToken string and an integer error code. A missing token becomes
 * the empty string, and a missing or non-numeric error becomes 0, the same value as an explicit 0.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class UserAuthToken {
    private String authToken;
    private int error;

    public UserAuthToken() {
    }


    public UserAuthToken(JSONObject data) {
        /*
         * variable lors du login
         * variables :
         *      error : int
         *      authToken : String
         */
        this.authToken = data.optString("authToken");
        this.error = data.optInt("error");
    }

    // Getter Setter
    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
