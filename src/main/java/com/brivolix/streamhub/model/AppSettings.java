/*
 * Gson model of the app settings; every field is public and mapped to the JSON key named in its
 * SerializedName annotation. A key absent from the JSON leaves its field null, including the
 * Integer and Boolean flags, so readers check for null, as WebActivity does with
 * cleanerJavascript_android and Authenticator does with paymentURL and vp_sso. The map fields hold
 * string values under string keys, and ksErrorCodeMessages nests a second map inside the first.
 */
package com.brivolix.streamhub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AppSettings {

    /**
     * Expose matters only when Gson is built to exclude fields without it, and every field in this
     * class carries the annotation.
     */
    @SerializedName("update_title")
    @Expose
    public Map<String, String> update_title;
    @SerializedName("update_body")
    @Expose
    public Map<String, String> update_body;
    @SerializedName("force_update_title")
    @Expose
    public Map<String, String> force_update_title;
    @SerializedName("force_update_body")
    @Expose
    public Map<String, String> force_update_body;
    @SerializedName("profile_url")
    @Expose
    public String profile_url;
    @SerializedName("consumer_key")
    @Expose
    public String consumer_key;
    @SerializedName("consumer_secret")
    @Expose
    public String consumer_secret;
    /**
     * Boxed types are used so that a missing key reads as null rather than 0 or false; unboxing
     * such a value throws NullPointerException.
     */
    @SerializedName("update_android")
    @Expose
    public Integer update_android;
    @SerializedName("update_version_limit_android")
    @Expose
    public String update_version_limit_android;
    @SerializedName("use_get_for_login")
    @Expose
    public Boolean use_get_for_login;
    @SerializedName("feedURL")
    @Expose
    public String feedURL;
    @SerializedName("liveUrl")
    @Expose
    public String liveUrl;
    /**
     * Authenticator passes this as the base URL for non-SSO setup, and as the second argument to
     * initSSO when vp_sso is set.
     */
    @SerializedName("paymentURL")
    @Expose
    public String paymentURL;
    @SerializedName("enablePayment")
    @Expose
    public Integer enablePayment;
    @SerializedName("mediaPartnerID")
    @Expose
    public String mediaPartnerID;
    @SerializedName("mediaUiConfID")
    @Expose
    public String mediaUiConfID;
    @SerializedName("mediaUiConfID_DRM")
    @Expose
    public String mediaUiConfID_DRM;
    @SerializedName("ks")
    @Expose
    public String ks;
    @SerializedName("feedSeason")
    @Expose
    public String feedSeason;
    @SerializedName("searchURL")
    @Expose
    public String searchURL;
    @SerializedName("searchURLEditable")
    @Expose
    public String searchURLEditable;
    @SerializedName("seasonSearchURL")
    @Expose
    public String seasonSearchURL;
    @SerializedName("forgotPassword")
    @Expose
    public String forgotPassword;
    @SerializedName("termsAndCondition")
    @Expose
    public String termsAndCondition;
    /**
     * WebActivity loads this after each finished page through loadUrl, so its value runs only when
     * it is a javascript: URL.
     */
    @SerializedName("cleanerJavascript_android")
    @Expose
    public String cleanerJavascript_android;

    @SerializedName("mediaServer")
    @Expose
    public String mediaServer;


    @SerializedName("fbPageID")
    @Expose
    public String fbPageID;

    @SerializedName("fbPageURL")
    @Expose
    public String fbPageURL;


    @SerializedName("twitterURL")
    @Expose
    public String twitterURL;

    @SerializedName("version")
    @Expose
    public String version;

    @SerializedName("carouselTitle")
    @Expose
    public String carouselTitle;

    @SerializedName("enableautomaticCarousel")
    @Expose
    public Integer enableautomaticCarousel;

    /**
     * The explicit null is the same value Gson leaves when the key is absent, so callers must
     * still check for null before reading the list.
     */
    @SerializedName("appSections")
    @Expose
    public List<AppSection> appSections = null;

    @SerializedName("partnersLogoImage")
    @Expose
    public List<String> partnersLogoImage = null;

    @SerializedName("appLogoUrl")
    @Expose
    public String appLogoUrl;

    @SerializedName("faq")
    @Expose
    public String faq;
    @SerializedName("privacyPolicy")
    @Expose
    public String privacyPolicy;
    @SerializedName("contactsEmail")
    @Expose
    public String contactsEmail;
    @SerializedName("secondContactsEmail")
    @Expose
    public String secondContactsEmail;
    @SerializedName("subscribe")
    @Expose
    public String subscribe;
    @SerializedName("store")
    @Expose
    public String store;
    @SerializedName("pushNotifications")
    @Expose
    public Integer pushNotifications;
    /**
     * A two-level map: each outer key leads to an inner map of string to string.
     */
    @SerializedName("ksErrorCodeMessages")
    @Expose
    public Map<String,Map<String,String>> ksErrorCodeMessages;
    /**
     * When set, getAuthToken takes the SSO path, with paymentURL passed as the KS URL.
     */
    @SerializedName("vp_sso")
    @Expose
    public String vp_sso;

}
