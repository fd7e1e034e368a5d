package com.brivolix.valleypass_sso.models;

/**
 * The customer's session object; only its presence is checked (ValleyPassSDK.isLoggedIn), so its
 * keys are left unmapped.
 */
public class CurrentCustomerSession {

}
