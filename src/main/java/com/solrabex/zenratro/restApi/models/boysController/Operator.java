/*
 * Holds an id and name pair; the copy constructor copies both, and since they cannot be changed in
 * place the copy is independent.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Operator {
    @SerializedName(value = "Id")
    @Expose
    public Integer id;
    @SerializedName(value = "Name")
    @Expose
    public String name;

    public Operator(Operator operator) {
        this.id = operator.id;
        this.name = operator.name;
    }

    /**
     * Restores a no-argument constructor, which the copy constructor would otherwise remove.
     */
    public Operator() {

    }
}
