package app.models;

import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;

import java.util.List;

/**
 * A selection list downloaded for offline work (tables modules and module_fields).
 */
public class LocalModuleTabs {
    public int id;
    public String moduleName;
    public List<Tab> data;
    /**
     * The rows of the list's Select area, stored apart from data.
     */
    public List<List<Field>> fields;
}
