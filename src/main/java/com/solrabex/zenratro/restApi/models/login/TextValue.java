/*
 * Gson model pairing a display Text with an Integer Value and a GoogleAuthenticationMode number.
 */
package com.solrabex.zenratro.restApi.models.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextValue {
    /**
     * Primitive, so a response without this key leaves 0 here, while a missing Value leaves null.
     */
    @Expose
    @SerializedName("GoogleAuthenticationMode")
    public int googleAuthenticationMode;

    @Expose
    @SerializedName("Text")
    public String text;

    @Expose
    @SerializedName("Value")
    public Integer value;
}
