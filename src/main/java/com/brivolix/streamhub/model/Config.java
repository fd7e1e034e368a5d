package com.brivolix.streamhub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app's settings file: the app settings and the named styles of the screens.
 */
public class Config {

    @SerializedName("appSettings")
    @Expose
    public AppSettings appSettings;
    @SerializedName("styles")
    @Expose
    public List<Style> styles = null;

}
