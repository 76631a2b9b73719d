/*
 * Plain holder for one user's profile fields, filled by setters and read back through getters. The
 * game's identifier shares a field with the client id, so writing one changes the other. Every
 * field is a String, including verified and updatedTime, so no parsing or type conversion happens
 * here.
 */
package com.zalbezo.gp.model;

/**
 * The Facebook user's profile as LoginDialog reads it from the graph and ServerApi uploads it.
 * The game id is set as gameId and read as clientId: one value.
 */
public class FacebookProfile {
    /**
     * Written only by setGameId, since there is no setClientId, so getClientId returns whatever
     * game id was last set, or null if none was.
     */
    private String clientId;
    /**
     * Kept with the profile so it travels with it; nothing in this class reads it apart from its
     * getter.
     */
    private String clientSecret;
    private String id;
    private String email;
    private String firstName;
    private String gender;
    private String lastName;
    private String link;
    private String locale;
    private String name;
    private String timezone;
    /**
     * A String, not a boolean, so whatever text the source gives is kept as it is.
     */
    private String verified;
    private String updatedTime;

    public void setGameId(String gameId) {
        this.clientId = gameId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    @Override
    public String toString() {
        // Only id, name and email appear in the string; clientSecret and the other fields are left
        // out, so none of them show when the object is printed.
        return "FacebookProfile{id=" + id + ", name=" + name + ", email=" + email + "}";
    }
}
