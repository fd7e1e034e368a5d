/*
 * Gson model for per-field error messages, one nullable String per key; a key missing from the
 * JSON leaves its field null.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelErrors {

    @SerializedName("emailaddress")
    @Expose
    public String emailaddress;
    @SerializedName("restriction")
    @Expose
    public String restriction;
    @SerializedName("concurrency")
    @Expose
    public String concurrency;
    @SerializedName("password")
    @Expose
    public String password;

}
