/*
 * Holds the fields of a sign-in, read from a JSON object by key. Age and gender are doubles, so a
 * missing key leaves NaN, and every missing string key leaves an empty string.
 */
package com.zalnonor.fyeo.modeles;

import org.json.JSONObject;

public class SignIn {
    private double age;
    private String login;
    /**
     * Kept as plain text for as long as the object lives and returned unchanged by getPassword.
     */
    private String password;
    private double gender;
    private String apnsToken;
    private String email;

    public SignIn() {
    }

    public SignIn(JSONObject data) {
        /*
         * donnees obtenu lors du login
         * variables
         *       age : double
         *       login : String
         *       password : String
         *       gender : double
         *       apnsToken : String
         *       email : String
         */
        this.age = data.optDouble("age");
        this.login = data.optString("login");
        this.password = data.optString("password");
        // gender is read as a number, not text, so a value such as "male" that cannot be parsed
        // gives NaN.
        this.gender = data.optDouble("gender");
        this.apnsToken = data.optString("apnsToken");
        this.email = data.optString("email");
    }

    // Getter Setter
    public double getAge() {
        return age;
    }

    public void setAge(double age) {
        this.age = age;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public double getGender() {
        return gender;
    }

    public void setGender(double gender) {
        this.gender = gender;
    }

    public String getApnsToken() {
        return apnsToken;
    }

    public void setApnsToken(String apnsToken) {
        this.apnsToken = apnsToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
