/*
 * Adds a Barcode to the Token inherited from BaseModelParameters.
 */
package com.solrabex.zenratro.restApi.parameters;

public class BarcodeAndTokenParameters extends BaseModelParameters {
    public String Barcode;
}
