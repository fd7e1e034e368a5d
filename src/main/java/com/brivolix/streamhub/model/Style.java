package com.brivolix.streamhub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A named style from the settings file, looked up by GeneralSettings.getStyleFromName.
 */
public class Style {

    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("styleProperties")
    @Expose
    public StyleProperties styleProperties;

}
