/*
 * Gson model for a payment-service reply with capitalised keys; it nests the session, location and
 * error models, and PaymentResponseSSO extends it for the sign-on reply.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentResponse {

    @SerializedName("KSession")
    @Expose
    public String kSession;
    @SerializedName("CurrentCustomerSession")
    @Expose
    public CurrentCustomerSession currentCustomerSession;
    @SerializedName("AuthenticationToken")
    @Expose
    public String authenticationToken;
    @SerializedName("LocationFromIp")
    @Expose
    public LocationFromIp locationFromIp;
    @SerializedName("ErrorMessage")
    @Expose
    public String errorMessage;
    @SerializedName("CurrentCustomerSessionStatus")
    @Expose
    public Integer currentCustomerSessionStatus;
    @SerializedName("ModelErrors")
    @Expose
    public ModelErrors modelErrors;
    @SerializedName("UtcNow")
    @Expose
    public String utcNow;
    /**
     * A boxed Integer keeps a missing Status key as null rather than zero; the subclass's own
     * status field hides this one.
     */
    @SerializedName("Status")
    @Expose
    public Integer status;

}
