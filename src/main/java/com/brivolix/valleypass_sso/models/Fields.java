/*
 * Gson model holding a profile's country value, left untyped as Object.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Fields {

    @SerializedName("country")
    @Expose
    public Object country;

}
