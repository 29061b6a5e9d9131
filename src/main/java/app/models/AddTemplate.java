package app.models;

import com.solrabex.zenratro.restApi.models.boysController.Tab;

import java.util.List;

/**
 * The add form of one work-order type, downloaded for offline work (table add_temlates). It is a
 * Tab so that the offline Popup list can hand the templates on as tabs; servicePath is Tab's.
 */
public class AddTemplate extends Tab {
    public String whichModule;
    public int typeId;
    public String typeCode;
    public String typeDescription;
    /**
     * The form's tabs.
     */
    public List<Tab> data;
}
