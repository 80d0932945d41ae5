/*
 * Holds the account data of one user as plain fields: identity and session token, credentials,
 * personal and address details, and two privacy consents. Every field except the unlock flag has a
 * getter and a setter that store the value as given, with no checks, so null is allowed. The
 * birthdate, gender and zip stay strings, and nothing here parses or formats them. The unlock flag
 * can only be read.
 */
package com.selsaria.viewerplus.core.user;

/**
 * The logged-in user, as returned by the user server and kept by the user manager.
 */
public class VPUser {

    private String mId;
    private String mUsername;
    /**
     * The password is kept next to the session token as a String, exactly as set.
     */
    private String mPassword;
    private String mSessionToken;
    private String mName;
    private String mGender;
    private String mEmail;
    private String mPhone;
    /**
     * A free string, so its date format is whatever the setter was given.
     */
    private String mBirthdate;
    private String mCountry;
    private String mCity;
    private String mProvince;
    private String mAddress;
    private String mZip;
    /**
     * The two consents are separate, and both are false until their setters are called.
     */
    private boolean mHasAcceptedPrivacy;
    private boolean mHasAcceptedThirdPartyPrivacy;
    /**
     * No setter exists, so through this class's own methods the flag keeps its default of false.
     */
    private boolean mUnlockAllIssues;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public void setBirthdate(String birthdate) {
        mBirthdate = birthdate;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public boolean hasAcceptedPrivacy() {
        return mHasAcceptedPrivacy;
    }

    public void setHasAcceptedPrivacy(boolean hasAcceptedPrivacy) {
        mHasAcceptedPrivacy = hasAcceptedPrivacy;
    }

    public boolean hasAcceptedThirdPartyPrivacy() {
        return mHasAcceptedThirdPartyPrivacy;
    }

    public void setHasAcceptedThirdPartyPrivacy(boolean hasAcceptedThirdPartyPrivacy) {
        mHasAcceptedThirdPartyPrivacy = hasAcceptedThirdPartyPrivacy;
    }

    /**
     * True when the user may read every issue of the app; no user server sets it.
     */
    public boolean getUnlockAllIssues() {
        return mUnlockAllIssues;
    }
}
