package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.solrabex.zenratro.AppTestBase;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.ResultCallback;
import app.models.LocalModuleTabs;
import app.models.LocalServiceTabs;
import app.zenratro.service.AppSessionManager;

/** The offline store keeps a login, records and modules per user and gives them back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataStoreTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Tab tab(String text) {
        Tab tab = new Tab();
        tab.text = text;
        return tab;
    }

    private void await(java.util.function.Consumer<ResultCallback<String>> save) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        save.accept(new ResultCallback<String>() {
            @Override
            public void onSuccess(String message) {
                outcome.set("ok");
            }

            @Override
            public void onError(String message) {
                outcome.set(message);
            }

            @Override
            public void onFinish() {
            }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
    }

    @Test
    public void loginIsFoundOnlyWithItsPassword() {
        OfflineDataStore store = new OfflineDataStore(context);
        store.openDatabase();
        UserLoginResult login = new UserLoginResult();
        login.token = "t-1";
        login.loginUserCode = "demo";
        store.saveUserLogin(login, "demo", "demo123");

        assertEquals("t-1", store.findUserLogin("demo", "demo123").token);
        assertNull(store.findUserLogin("demo", "wrong"));
    }

    @Test
    public void recordsAndModulesComeBackForTheirUser() throws Exception {
        AppSessionManager.getInstance(context).setOfflineUsername("demo");
        OfflineDataStore store = new OfflineDataStore(context);
        store.openDatabase();

        LocalServiceTabs record = new LocalServiceTabs();
        record.serviceId = 7;
        record.url = "WorkOrder/GetDetailForm";
        record.whichModule = "WorkOrder";
        record.data = Collections.singletonList(tab("Work order 7"));
        record.reference = "WO-0007";
        await(cb -> store.saveService(record, cb));

        LocalModuleTabs module = new LocalModuleTabs();
        module.moduleName = "WorkOrder/GetList";
        module.data = Collections.singletonList(tab("Work orders"));
        module.fields = Collections.singletonList(Collections.singletonList(new Field()));
        await(cb -> store.saveModule(module, cb));

        assertEquals("Work order 7", store.getService(7, "WorkOrder").data.get(0).text);
        assertNotNull(store.getModule("WorkOrder/GetList"));
        assertEquals("Work orders", store.getModule("WorkOrder/GetList").data.get(0).text);

        AppSessionManager.getInstance(context).setOfflineUsername("ayse");
        assertNull(store.getService(7, "WorkOrder"));
    }
}
