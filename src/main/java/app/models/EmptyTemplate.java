package app.models;

import com.solrabex.zenratro.restApi.models.boysController.Tab;

import java.util.List;

/**
 * A module's empty list template (table master_empty_templates), used to show records created
 * offline in its list.
 */
public class EmptyTemplate {
    public String whichModule;
    public List<Tab> data;
}
