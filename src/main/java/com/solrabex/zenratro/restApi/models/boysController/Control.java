/*
 * Describes one control on a form: ids, name, two text values, a value string, an Attribute and
 * lists of events, criteria and operators. The copy constructor builds a partly independent clone
 * for Field's copy logic.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Control {
    @SerializedName(value = "Id")
    @Expose
    public String id;
    @SerializedName(value = "Name")
    @Expose
    public String name;
    @SerializedName(value = "Text")
    @Expose
    public String text;
    @SerializedName(value = "Text2")
    @Expose
    public String text2;
    @SerializedName(value = "Value")
    @Expose
    public String value;
    @SerializedName(value = "Attribute")
    @Expose
    public Attribute attribute;
    @SerializedName(value = "Events")
    @Expose
    public List<Event> events = new ArrayList<>();
    @SerializedName(value = "Criterias")
    @Expose
    public List<Criteria> criterias = new ArrayList<>();
    @SerializedName(value = "Operators")
    @Expose
    public List<Operator> operators = new ArrayList<>();

    /**
     * Lists keep their empty initializers here, which Gson also relies on when it builds the
     * object through this constructor.
     */
    public Control() {

    }


    /**
     * attribute and events are copied as references, so changes to them show in both controls,
     * while criterias and operators are rebuilt element by element and can be edited on the copy
     * alone. control, and its criterias and operators lists, must be non-null or the loops throw.
     */
    public Control(Control control) {
        this.value = control.value;
        this.attribute = control.attribute;
        this.events = control.events;
        this.id = control.id;
        this.name = control.name;
        this.text = control.text;
        this.text2 = control.text2;

        this.criterias = new ArrayList<>();
        for (Criteria criteria : control.criterias) {
            this.criterias.add(new Criteria(criteria));
        }

        this.operators = new ArrayList<>();
        for (Operator operator : control.operators) {
            this.operators.add(new Operator(operator));
        }
    }
}
