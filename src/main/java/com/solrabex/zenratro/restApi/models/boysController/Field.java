/*
 * Describes one field on a form: ids, text, section index and text, control and value type codes,
 * an Attribute, an embedded Control and lists of criteria and operators. toCopy and the copy
 * constructor build a clone in which the control and criteria can change independently. The
 * attribute and operators list stay shared with the source.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Field {
    @SerializedName(value = "Id")
    @Expose
    public String id;
    @SerializedName(value = "Name")
    @Expose
    public String name;
    @SerializedName(value = "Text")
    @Expose
    public String text;
    @SerializedName(value = "Attribute")
    @Expose
    public Attribute attribute;
    /**
     * Starts as an empty Control so copying works when the payload has no Control key; an explicit
     * JSON null still leaves it null.
     */
    @SerializedName(value = "Control")
    @Expose
    public Control control = new Control();
    @SerializedName(value = "ValueType")
    @Expose
    public Integer valueType;
    @SerializedName(value = "Criterias")
    @Expose
    public List<Criteria> criterias = new ArrayList<>();
    @SerializedName(value = "Operators")
    @Expose
    public List<Operator> operators = new ArrayList<>();
    @SerializedName(value = "SectionIndex")
    @Expose
    public Integer sectionIndex;
    @SerializedName(value = "SectionText")
    @Expose
    public String sectionText;
    @SerializedName(value = "ControlType")
    @Expose
    public Integer controlType;


    public Field() {

    }

    ;

    /**
     * Delegates to the copy constructor, so it shares that constructor's sharing rules.
     */
    public Field toCopy() {
        return new Field(this);
    }

    /**
     * control goes through Control's copy constructor and criterias are copied one by one.
     * attribute and the operators list are the source's own objects, so adding to the copy's
     * operators also changes the source. field.control and field.criterias must be non-null.
     */
    public Field(Field field) {
        this.sectionIndex = field.sectionIndex;
        this.sectionText = field.sectionText;
        this.controlType = field.controlType;
        this.control = new Control(field.control);
        this.id = field.id;
        this.name = field.name;
        this.text = field.text;
        this.attribute = field.attribute;

        this.criterias = new ArrayList<>();
        for (Criteria criteria : field.criterias) {
            this.criterias.add(new Criteria(criteria));
        }

        this.operators = field.operators;
        this.valueType = field.valueType;


    }

}
