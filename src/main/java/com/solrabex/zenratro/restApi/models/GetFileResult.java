/*
 * Carries a file's content as the Base64 string from the DocumentBase64 key.
 */
package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetFileResult {

    @Expose
    @SerializedName("DocumentBase64")
    public String data;

    public GetFileResult() {

    }
}
