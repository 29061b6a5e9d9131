/*
 * Base for request bodies that carry a Token; subclasses add their own fields.
 */
package com.solrabex.zenratro.restApi.parameters;

public class BaseModelParameters {
    public String Token;
}
