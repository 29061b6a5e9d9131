package app.models;

import com.solrabex.zenratro.restApi.models.boysController.Tab;

import java.util.List;

/**
 * One record checked out for offline work (table services). Records created offline get negative
 * ids.
 */
public class LocalServiceTabs {
    /**
     * The record id; -1 asks updateService to add the record as a new offline one.
     */
    public int serviceId;
    public String url;
    public List<Tab> data;
    /**
     * 1 once the record was edited offline, 0 as downloaded.
     */
    public int changed;
    public String whichModule;
    public int flag;
    /**
     * The record's reference (page header), "OFF<id>" for records created offline.
     */
    public String reference;
}
