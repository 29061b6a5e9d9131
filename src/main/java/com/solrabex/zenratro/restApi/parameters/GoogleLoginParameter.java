/*
 * Holds an email and a Google token; with no annotations, Gson keys them by their field names.
 */
package com.solrabex.zenratro.restApi.parameters;

public class GoogleLoginParameter {

    public String email;
    public String googleToken;

}
