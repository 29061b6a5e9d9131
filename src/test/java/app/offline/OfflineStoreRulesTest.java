/*
 * Checks the offline store through ZenratroService in offline mode. The tests seed the store for
 * user demo, then save and read records through the service as a screen would. The store is seeded
 * with a checked-out record 7, its list row and a blank list template, or with a selection module
 * and two add forms. The helpers read their AtomicReference as soon as the service call returns,
 * so they expect the offline path to call onSuccess before returning; otherwise they return null.
 * Store writes can land later, so the tests poll with waitFor before reading.
 */
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrabex.zenratro.AppTestBase;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.enums.ScreenLevel;
import app.models.EmptyTemplate;
import app.models.LocalServiceTabs;
import app.models.LocalTabs;
import app.zenratro.callback.ApiCallback2;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;

/**
 * The store's rules that offline work rests on, through ZenratroService as DynamicActivity calls it
 * in offline mode: an edited record is marked changed, a new record gets a local negative id from
 * MIN(flag) - 1 and a row in the module's list, and everything is kept per offline user.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreRulesTest extends AppTestBase {

    /**
     * The application context is shared by the session, the store and the service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** One list tab whose single area holds the given rows (each row: Id, PageHeader, Header2, Description). */
    private static List<Tab> listTab(String... ids) {
        // Each row is four fields in a fixed order: Id (text is the id), PageHeader (empty),
        // Header2 (text is the id) and Content1 named Description (empty). For example,
        // listTab("7") gives one row whose Id and Header2 read "7", and listTab("") gives one row
        // of empty texts.
        StringBuilder rows = new StringBuilder();
        for (String id : ids) {
            // A comma goes only between rows, so the fields array stays valid JSON.
            if (rows.length() > 0) rows.append(',');
            rows.append("[{\"Id\":\"Id\",\"Control\":{\"Id\":\"Id\",\"Name\":\"Id\",\"Text\":\"").append(id).append("\"}},")
                    .append("{\"Id\":\"PageHeader\",\"Control\":{\"Id\":\"PageHeader\",\"Name\":\"\",\"Text\":\"\"}},")
                    .append("{\"Id\":\"Header2\",\"Control\":{\"Id\":\"Header2\",\"Name\":\"\",\"Text\":\"").append(id).append("\"}},")
                    .append("{\"Id\":\"Content1\",\"Control\":{\"Id\":\"Content1\",\"Name\":\"Description\",\"Text\":\"\"}}]");
        }
        // Area type 3 is the list shape here; form uses type 1.
        String json = "[{\"Index\":0,\"Areas\":[{\"Type\":3,\"Fields\":[" + rows + "]}]}]";
        // The anonymous TypeToken keeps the generic type ArrayList<Tab>, so Gson builds Tab
        // objects rather than maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Tab>>() { }.getType());
    }

    /** A form tab with a Description field holding text. */
    private static List<Tab> form(String description) {
        // A single row with one Description field whose Text and Value are both the description.
        // The text is spliced into the JSON as is, so it must hold no quote or backslash.
        String json = "[{\"Index\":0,\"Areas\":[{\"Type\":1,\"Fields\":[[{\"Id\":\"Description\",\"Control\":{\"Id\":\"Description\",\"Name\":\"Description\",\"Text\":\""
                + description + "\",\"Value\":\"" + description + "\"}}]]}]}]";
        return new Gson().fromJson(json, new TypeToken<ArrayList<Tab>>() { }.getType());
    }

    /**
     * Saves at the detail path with the given id; -1 is passed for a new record. Returns null if
     * onSuccess was not called before saveRecord returned.
     */
    private AddOrUpdateResultModel save(Integer id, String description) {
        BoysController record = new BoysController();
        record.id = id;
        record.tabs = form(description);
        record.whichModule = "WorkOrder";
        AtomicReference<AddOrUpdateResultModel> saved = new AtomicReference<>();
        ZenratroService.getInstance(context).saveRecord("WorkOrder/GetDetailForm", record, new ApiCallback2<AddOrUpdateResultModel>(context) {
            @Override
            public void onSuccess(AddOrUpdateResultModel result) {
                saved.set(result);
            }
        });
        return saved.get();
    }

    @Test
    public void offlineSavesMarkChangesGiveNewRecordsNegativeIdsAndStayWithTheirUser() throws Exception {
        AppSessionManager session = AppSessionManager.getInstance(context);
        // Offline mode and the username are set before any store call, since stored rows belong to
        // the current offline user.
        session.setOfflineMode(true);
        session.setOfflineUsername("demo");
        OfflineDataStore store = new OfflineDataStore(context);
        store.openDatabase();
        LocalServiceTabs checkedOut = new LocalServiceTabs();
        checkedOut.serviceId = 7;
        checkedOut.url = "WorkOrder/GetDetailForm";
        checkedOut.whichModule = "WorkOrder";
        checkedOut.data = form("as downloaded");
        // The checked-out record is stored under service id 7 and reference "7" for module
        // WorkOrder.
        checkedOut.reference = "7";
        store.saveService(checkedOut, null);
        LocalTabs list = new LocalTabs();
        // A list's id holds the ids of its rows, comma-separated, as the later "7,-1,-2" shows.
        list.id = "7";
        list.url = "WorkOrder/GetList";
        list.data = listTab("7");
        store.saveMasterService(list, null);
        EmptyTemplate empty = new EmptyTemplate();
        empty.whichModule = "WorkOrder";
        // A blank WorkOrder list row in the same four-field shape as the rows checked below.
        empty.data = listTab("");
        store.saveEmptyTemplate(empty);
        waitFor(() -> store.getService(7, "WorkOrder") != null && store.getMasterService("WorkOrder") != null);

        // an edit of a checked-out record is stored as changed, and its list row follows
        assertTrue(save(7, "edited offline").status);
        assertEquals(1, store.getService(7, "WorkOrder").changed);
        // The path is first tab, first area, first row, first field, which is Description.
        assertEquals("edited offline", store.getService(7, "WorkOrder").data.get(0).areas.get(0).fields.get(0).get(0).control.text);
        // The list row's fourth field, Content1 named Description, carries the new text.
        assertEquals("edited offline", store.getMasterService("WorkOrder").data.get(0).areas.get(0).fields.get(0).get(3).control.text);

        // new records count down from -1; each gets an "OFF" row in the module's list
        assertEquals("1", save(-1, "new one").referanceNumber);
        // The list update lands after the save returns, so the list id is polled until it ends
        // with the new id.
        waitFor(() -> store.getMasterService("WorkOrder").id.endsWith("-1"));
        assertEquals("2", save(-1, "new two").referanceNumber);
        waitFor(() -> store.getMasterService("WorkOrder").id.endsWith("-2"));
        assertEquals("7,-1,-2", store.getMasterService("WorkOrder").id);
        List<List<com.solrabex.zenratro.restApi.models.boysController.Field>> rows =
                store.getMasterService("WorkOrder").data.get(0).areas.get(0).fields;
        // The third row belongs to -2: its Id text is "-2" and its Header2 is "OFF" followed by
        // the id.
        assertEquals("-2", rows.get(2).get(0).control.text);
        assertEquals("OFF-2", rows.get(2).get(2).control.text);
        assertEquals(3, store.countServices("WorkOrder"));
        // All three stored records count as changed: the edited 7 and both new ones.
        assertEquals(3, store.countChangedServices("WorkOrder"));

        // read back at the Service level through ZenratroService.getTabs
        BoysController open = new BoysController();
        // At the Service level the negative id is read back from the store.
        open.id = -2;
        open.offlineType = ScreenLevel.Service;
        AtomicReference<List<Tab>> read = new AtomicReference<>();
        ZenratroService.getInstance(context).getTabs("WorkOrder/GetDetailForm", open, new ApiCallback2<List<Tab>>(context) {
            @Override
            public void onSuccess(List<Tab> tabs) {
                read.set(tabs);
            }
        });
        assertEquals("new two", read.get().get(0).areas.get(0).fields.get(0).get(0).control.text);

        // another user's store is empty: nothing for the back-online check or the dashboard
        session.setOfflineUsername("ayse");
        assertEquals(0, store.getAllServices().size());
        assertEquals(0, store.countServices("WorkOrder"));
        session.setOfflineUsername("demo");
        assertEquals(3, store.getAllServices().size());
    }

    /**
     * Reads tabs through the service at the given level for WorkOrder. typeId picks the form at
     * PopupDetail, and null is passed for the others.
     */
    private List<Tab> read(String path, ScreenLevel level, Integer typeId) {
        BoysController controller = new BoysController();
        controller.offlineType = level;
        controller.whichModule = "WorkOrder";
        controller.workOrderTypeId = typeId;
        AtomicReference<List<Tab>> read = new AtomicReference<>();
        ZenratroService.getInstance(context).getTabs(path, controller, new ApiCallback2<List<Tab>>(context) {
            @Override
            public void onSuccess(List<Tab> tabs) {
                read.set(tabs);
            }
        });
        return read.get();
    }

    @Test
    public void offlineScreensReadModulesAndAddFormsFromTheStore() throws Exception {
        AppSessionManager.getInstance(context).setOfflineMode(true);
        AppSessionManager.getInstance(context).setOfflineUsername("demo");
        OfflineDataStore store = new OfflineDataStore(context);
        store.openDatabase();
        app.models.LocalModuleTabs types = new app.models.LocalModuleTabs();
        types.moduleName = "Definition/GetWorkOrderTypesForSelectList";
        types.data = form("types");
        types.fields = new ArrayList<>();
        // The callback's methods are empty, since only the stored module is checked.
        store.saveModule(types, new app.callbacks.ResultCallback<String>() {
            public void onSuccess(String m) { }
            public void onError(String m) { }
            public void onFinish() { }
        });
        // Two add forms, type 1 and type 2, with codes T1/T2 and descriptions "Type 1"/"Type 2".
        for (int type = 1; type <= 2; type++) {
            app.models.AddTemplate template = new app.models.AddTemplate();
            template.whichModule = "WorkOrder";
            template.servicePath = "WorkOrder/GetDetailForm";
            template.typeId = type;
            template.typeCode = "T" + type;
            template.typeDescription = "Type " + type;
            template.data = form("new of type " + type);
            store.saveAddTemplate(template, null);
        }
        waitFor(() -> store.getModule(types.moduleName) != null && store.getAllAddTemplates().size() == 2);

        // Module: a downloaded selection list
        assertEquals("types", read(types.moduleName, ScreenLevel.Module, null).get(0).areas.get(0).fields.get(0).get(0).control.text);
        // Popup: the add forms of a module, one per type, as tabs
        List<Tab> popup = read("WorkOrder/GetDetailForm", ScreenLevel.Popup, null);
        // Popup gives one tab per add form. The tabs are AddTemplate objects, and here the second
        // one is type 2.
        assertEquals(2, popup.size());
        assertEquals("Type 2", ((app.models.AddTemplate) popup.get(1)).typeDescription);
        // PopupDetail: the form of one type
        assertEquals("new of type 2", read("WorkOrder/GetDetailForm", ScreenLevel.PopupDetail, 2).get(0).areas.get(0).fields.get(0).get(0).control.text);
    }
}
