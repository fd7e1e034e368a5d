/*
 * Gson model for the user record inside Data, mapping snake_case keys to camelCase fields and
 * nesting Profile; the list fields start as null, so a missing key stays null rather than empty.
 */
package com.brivolix.valleypass_sso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {

    @SerializedName("allowed_sites")
    @Expose
    public List<String> allowedSites = null;
    /**
     * A boxed Boolean lets a missing key stay null, which is distinct from false.
     */
    @SerializedName("activated")
    @Expose
    public Boolean activated;
    @SerializedName("surname")
    @Expose
    public String surname;
    @SerializedName("forename")
    @Expose
    public String forename;
    @SerializedName("public_id")
    @Expose
    public String publicId;
    /**
     * Object fields take Gson's generic output: a map, list, string, boolean, or a Double for any
     * number.
     */
    @SerializedName("location")
    @Expose
    public Object location;
    @SerializedName("organisations")
    @Expose
    public List<Object> organisations = null;
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("access_groups")
    @Expose
    public List<Object> accessGroups = null;
    @SerializedName("dob")
    @Expose
    public Object dob;
    @SerializedName("gender")
    @Expose
    public String gender;
    /**
     * Typed as Integer rather than boolean, so whatever number the JSON sends is kept, and null if
     * the key is absent.
     */
    @SerializedName("password_reset_required")
    @Expose
    public Integer passwordResetRequired;
    @SerializedName("aspects")
    @Expose
    public List<Object> aspects = null;
    /**
     * Latitude and longitude are Object, so a numeric value arrives as a Double and a quoted one
     * as a String.
     */
    @SerializedName("latitude")
    @Expose
    public Object latitude;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("country_id")
    @Expose
    public Object countryId;
    @SerializedName("created_by")
    @Expose
    public Object createdBy;
    @SerializedName("updated_at")
    @Expose
    public String updatedAt;
    @SerializedName("updated_by")
    @Expose
    public Integer updatedBy;
    @SerializedName("deleted_by")
    @Expose
    public Object deletedBy;
    @SerializedName("longitude")
    @Expose
    public Object longitude;
    @SerializedName("deleted_at")
    @Expose
    public Object deletedAt;
    @SerializedName("profile")
    @Expose
    public Profile profile;

}
