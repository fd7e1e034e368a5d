/*
 * Gson model wrapping the fields object found under a user's profile.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("fields")
    @Expose
    public Fields fields;

}
