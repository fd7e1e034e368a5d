/*
 * Gson model for a sign-on reply that inherits every payment field and adds lower-case keys for
 * status, messages, errors, the echoed input and the nested data object.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentResponseSSO extends PaymentResponse {

    @SerializedName("t")
    @Expose
    public String t;
    @SerializedName("status_message")
    @Expose
    public String statusMessage;
    @SerializedName("errors")
    @Expose
    public List<String> errors = null;
    @SerializedName("input")
    @Expose
    public Input input;
    @SerializedName("api_version")
    @Expose
    public String apiVersion;
    @SerializedName("http_method")
    @Expose
    public String httpMethod;
    @SerializedName("api_method")
    @Expose
    public String apiMethod;
    @SerializedName("messages")
    @Expose
    public List<String> messages = null;
    @SerializedName("url")
    @Expose
    public String url;
    /**
     * Hides the inherited status field: the lower-case key fills this one, while Status still
     * fills PaymentResponse.status, read through a PaymentResponse reference.
     */
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("data")
    @Expose
    public Data data;

}
