/*
 * Token-carrying request that adds an int Page, which defaults to 0.
 */
package com.solrabex.zenratro.restApi.parameters;

public class PageAndTokenParameters extends BaseModelParameters {
    public int Page;
}
