/*
 * Token-carrying request that adds an int Id, which is 0 unless set.
 */
package com.solrabex.zenratro.restApi.parameters;

public class GetMaterialParameters extends BaseModelParameters {
    public int Id;
}
