/*
 * Gson model for the nested data object of a sign-on reply, holding the user record, session and
 * token strings, and a status.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("hiddenInputs")
    @Expose
    public List<Object> hiddenInputs = null;
    @SerializedName("user")
    @Expose
    public User user;
    /**
     * The hyphenated JSON key is not a valid Java name, so this mapping is required.
     */
    @SerializedName("snapp-session")
    @Expose
    public String snappSession;
    @SerializedName("jwt")
    @Expose
    public String jwt;
    @SerializedName("status")
    @Expose
    public Integer status;

}
