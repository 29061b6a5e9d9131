/*
 * Describes an action tied to a control: a formula with its keys, source and target control ids,
 * event, process and button type codes, a service URL and a question message. The yes, no and OK
 * lists hold further Event objects, so events form a tree whose branches end at empty lists.
 * Conditions and criteria refine when or how the event applies.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Event {
    @SerializedName(value = "Formula")
    @Expose
    public String formula;
    @SerializedName(value = "SourceTextControlId")
    @Expose
    public String sourceTextControlId;
    @SerializedName(value = "SourceValueControlId")
    @Expose
    public String sourceValueControlId;
    @SerializedName(value = "ControlId")
    @Expose
    public String controlId;
    @SerializedName(value = "EventType")
    @Expose
    public Integer eventType;
    @SerializedName(value = "ProcessType")
    @Expose
    public Integer processType;
    /**
     * Both row flags default to false, so an event changes neither new nor existing rows unless
     * the payload says so.
     */
    @SerializedName(value = "ChangeNewRowFields")
    @Expose
    public Boolean changeNewRowFields = false;
    @SerializedName(value = "ChangeExistingRowFields")
    @Expose
    public Boolean changeExistingRowFields = false;
    @SerializedName(value = "WhichTab")
    @Expose
    public Integer whichTab;
    @SerializedName(value = "Criterias")
    @Expose
    public List<Criteria> criterias = new ArrayList<>();
    /**
     * Starts empty; holds the keys the formula refers to.
     */
    @SerializedName(value = "FormulaKeys")
    @Expose
    public List<String> formulaKeys = new ArrayList<>();
    @SerializedName(value = "ServiceMethodUrl")
    @Expose
    public String serviceMethodUrl;
    @SerializedName(value = "ButtonType")
    @Expose
    public Integer buttonType;
    @SerializedName(value = "QuestionMessage")
    @Expose
    public String questionMessage;
    /**
     * The three follow-up lists start empty, so an event with no answers configured has nothing to
     * run for any reply.
     */
    @SerializedName(value = "YesActionEvent")
    @Expose
    public List<Event> yesActionEvent = new ArrayList<>();
    @SerializedName(value = "NoActionEvent")
    @Expose
    public List<Event> noActionEvent = new ArrayList<>();
    @SerializedName(value = "OKActionEvent")
    @Expose
    public List<Event> oKActionEvent = new ArrayList<>();
    @SerializedName(value = "Conditions")
    @Expose
    public List<Condition> conditions = new ArrayList<>();
    /**
     * Defaults to onUserChange when the payload omits EventRunType.
     */
    @SerializedName(value = "EventRunType")
    @Expose
    public String eventRunType = "onUserChange";

}
