package app.zenratro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.zenratro.callback.ApiCallback2;

/** The services against the backend stand-in, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest extends ServerTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Remembers what reached each hook; completion and failure come under their other names. */
    private static class Recorder<T> extends ApiCallback2<T> {
        final AtomicReference<T> result = new AtomicReference<>();
        String failure;
        boolean failed;
        boolean finished;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(T value) {
            result.set(value);
        }

        @Override
        public void onFailure(Integer code, String message, boolean showDialog) {
            failure = message;
            super.onFailure(code, message, showDialog);
        }

        @Override
        public void onFailure() {
            failed = true;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    private String login(String user, String password) throws Exception {
        Recorder<UserLoginResult> callback = new Recorder<>(context);
        AppSessionManager.getInstance(context).login(server.baseUrl(), user, password, "ZENRATRO", 1, "device", 0, callback);
        waitFor(() -> callback.finished);
        assertTrue(callback.finished);
        return callback.result.get() == null ? null : callback.result.get().token;
    }

    private <T> Recorder<T> call(java.util.function.Consumer<Recorder<T>> request) throws Exception {
        Recorder<T> callback = new Recorder<>(context);
        request.accept(callback);
        waitFor(() -> callback.finished);
        assertTrue(callback.finished);
        return callback;
    }

    private BoysController controller(String token) {
        BoysController controller = new BoysController();
        controller.token = token;
        controller.instanceName = "ZENRATRO";
        controller.page = 1;
        return controller;
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        assertNotNull(login("demo", "demo123"));
        Recorder<UserLoginResult> wrong = call(cb -> AppSessionManager.getInstance(context)
                .login(server.baseUrl(), "demo", "nope", "ZENRATRO", 1, "device", 0, cb));
        assertNull(wrong.result.get());
        assertTrue(wrong.failed);
        assertEquals("The user name or password is wrong.", wrong.failure);
    }

    @Test
    public void zenratroServiceReportsResultErrorAndCompletion() throws Exception {
        String token = login("demo", "demo123");
        Recorder<List<Tab>> page = call(cb -> ZenratroService.getInstance(context).getTabs("WorkOrder/GetList", controller(token), cb));
        assertFalse(page.result.get().isEmpty());
        assertFalse(page.failed);

        Recorder<List<Tab>> refused = call(cb -> ZenratroService.getInstance(context).getTabs("WorkOrder/GetList", controller("unknown"), cb));
        assertNull(refused.result.get());
        assertTrue(refused.failed);
    }

    @Test
    public void mainMenuComesFromTheServer() throws Exception {
        String token = login("demo", "demo123");
        AppSessionManager.getInstance(context).setToken(token);
        Recorder<List<GetMenuResultItem>> menu = call(cb -> MenuCache.getInstance(context).fetchMenu(1, "", cb));
        assertTrue(menu.result.get().stream().anyMatch(item -> "WorkOrder/GetList".equals(item.url)));
    }

    @Test
    public void savedRecordIsListedByTheNextGetTabs() throws Exception {
        String token = login("demo", "demo123");
        ZenratroService service = ZenratroService.getInstance(context);
        Recorder<List<Tab>> form = call(cb -> service.getTabs("WorkOrder/GetDetailForm", controller(token), cb));
        List<Tab> tabs = form.result.get();
        for (Tab tab : tabs) {
            tab.areas.forEach(area -> area.fields.forEach(row -> row.forEach(field -> fill(field))));
        }
        BoysController save = controller(token);
        save.tabs = tabs;
        Recorder<AddOrUpdateResultModel> saved = call(cb -> service.saveRecord("WorkOrder", save, cb));
        assertNotNull(saved.result.get().referanceNumber);

        Recorder<List<Tab>> list = call(cb -> service.getTabs("WorkOrder/GetList", controller(token), cb));
        assertTrue(new Gson().toJson(list.result.get()).contains("Check the new valve"));
    }

    private static void fill(Field field) {
        if ("Description".equals(field.name) || "Description".equals(field.control.id)) {
            field.control.value = "Check the new valve";
        } else if (field.control.attribute != null && Boolean.TRUE.equals(field.control.attribute.isRequired)
                && (field.control.value == null || field.control.value.isEmpty())) {
            field.control.value = "1";
        }
    }
}
