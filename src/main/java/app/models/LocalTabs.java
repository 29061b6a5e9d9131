package app.models;

import com.solrabex.zenratro.restApi.models.boysController.Tab;

import java.util.List;

/**
 * A module's offline master list (table master_services): the records checked out for offline
 * work, kept as one list screen.
 */
public class LocalTabs {
    /**
     * Ids of the listed records, comma-joined, e.g. "5,8,-1".
     */
    public String id;
    /**
     * The list's service path; the store keys the row by its first segment (the module).
     */
    public String url;
    public List<Tab> data;
}
