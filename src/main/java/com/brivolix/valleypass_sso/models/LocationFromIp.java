/*
 * Gson model for a location record whose capitalised JSON keys map onto lower-case Java fields;
 * every field is a nullable String.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationFromIp {

    @SerializedName("Name")
    @Expose
    public String name;
    @SerializedName("City")
    @Expose
    public String city;
    @SerializedName("State")
    @Expose
    public String state;
    @SerializedName("CountryCode")
    @Expose
    public String countryCode;
    @SerializedName("Country")
    @Expose
    public String country;

}
