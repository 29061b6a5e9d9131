/*
 * Models one area of a tab as JSON keys mapped through Gson: paging numbers (page, size, count,
 * total), an id, name and text, an Attribute with display and validation settings, nested lists of
 * Field objects, and the criteria and operators that go with the area.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Area {
    @SerializedName(value = "Id")
    @Expose
    public String id;
    @SerializedName(value = "Text")
    @Expose
    public String text;
    @SerializedName(value = "Page")
    @Expose
    public Integer page;
    @SerializedName(value = "PageSize")
    @Expose
    public Integer pageSize;
    /**
     * count is a boxed Integer, so an explicit JSON null leaves it null even though it starts at
     * 0; totalCount is a primitive and stays 0 in that case.
     */
    @SerializedName(value = "Count")
    @Expose
    public Integer count = 0;
    @SerializedName(value = "TotalCount")
    @Expose
    public int totalCount = 0;
    @SerializedName(value = "Name")
    @Expose
    public String name;
    @SerializedName(value = "Attribute")
    @Expose
    public Attribute attribute;
    /**
     * Outer list holds inner lists of fields; both start empty so loops over an area with no
     * Fields key do not fail.
     */
    @SerializedName(value = "Fields")
    @Expose
    public List<List<Field>> fields = new ArrayList<>();
    @SerializedName(value = "Criterias")
    @Expose
    public List<Criteria> criterias = new ArrayList<>();
    @SerializedName(value = "Operators")
    @Expose
    public List<Operator> operators = new ArrayList<>();
    @SerializedName(value = "Type")
    @Expose
    public Integer type;
}
