/*
 * Gson model for an echoed input object carrying one email string.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Input {

    @SerializedName("email")
    @Expose
    public String email;

}
