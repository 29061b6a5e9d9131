/*
 * Describes one filter condition: a property name and friendly name, a start and end value,
 * numeric operator, type and condition codes, and two flags. All fields are strings or boxed
 * values.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Criteria {
    @SerializedName(value = "PropertyName")
    @Expose
    public String propertyName;
    @SerializedName(value = "FriendlyPropertyName")
    @Expose
    public String friendlyPropertyName;
    @SerializedName(value = "StartValue")
    @Expose
    public String startValue;
    @SerializedName(value = "EndValue")
    @Expose
    public String endValue;
    @SerializedName(value = "Operator")
    @Expose
    public Integer operator;
    @SerializedName(value = "CriteriaType")
    @Expose
    public Integer criteriaType;
    @SerializedName(value = "Condition")
    @Expose
    public Integer condition;
    @SerializedName(value = "IsExternalParam")
    @Expose
    public Boolean isExternalParam;
    @SerializedName(value = "IsSelected")
    @Expose
    public Boolean isSelected;

    /**
     * Every field is a String, Integer or Boolean, which cannot be changed in place, so this flat
     * copy is fully independent of the source.
     */
    public Criteria(Criteria criteria) {
        this.propertyName = criteria.propertyName;
        this.startValue = criteria.startValue;
        this.endValue = criteria.endValue;
        this.operator = criteria.operator;
        this.criteriaType = criteria.criteriaType;
        this.condition = criteria.condition;
        this.isExternalParam = criteria.isExternalParam;
        this.isSelected = criteria.isSelected;

        this.friendlyPropertyName = criteria.friendlyPropertyName;



    }

    /**
     * Declaring the copy constructor removes the implicit no-argument one, so this restores it for
     * plain creation and for Gson.
     */
    public Criteria() {

    }
}
