/*
 * Token-carrying request that adds an Instance name, sent under the key Instance.
 */
package com.solrabex.zenratro.restApi.parameters;

public class GetCompaniesParameters extends BaseModelParameters {
    public String Instance;
}
