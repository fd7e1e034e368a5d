package com.brivolix.streamhub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Colours as "#RRGGBB" strings, the form Color.parseColor accepts; an absent key stays null.
 */
public class StyleProperties {

    @SerializedName("backgroundColor")
    @Expose
    public String backgroundColor;
    @SerializedName("textColor")
    @Expose
    public String textColor;

}
