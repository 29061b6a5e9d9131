/*
 * Builds CustomAlertDialog objects by chaining setters on a new dialog, all bound to the context
 * from the latest getInstance call. The factory is created lazily on the first call and then
 * shared.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.content.Context;

import app.dialog.CustomAlertDialog;
import app.enums.AlertType;
import app.ui.AlertConfig;

@SuppressLint("StaticFieldLeak")
public class RequestBuilderFactory {

    private static RequestBuilderFactory instance;
    private static Context context;

    private RequestBuilderFactory() {

    }

    public static RequestBuilderFactory getInstance(Context mContext) {

        // Overwritten on every call, before the instance check, so dialogs built afterwards use
        // the newest context.
        context = mContext;

        if (instance == null) {
            instance = new RequestBuilderFactory();
        }

        return instance;
    }

    /**
     * Title and message come from string resource ids, and the alert type is fixed at
     * construction.
     */
    public CustomAlertDialog createByIds(int titleId, int contentId, AlertType alertType, boolean successButtonVisible, boolean detailButtonVisible, boolean cancelButtonVisible) {
        return new CustomAlertDialog(context, alertType)
                .setTitleRes(titleId)
                .setMessageRes(contentId)
                .setPositiveVisible(cancelButtonVisible)
                .setDetailsVisible(detailButtonVisible)
                .setNegativeVisible(successButtonVisible);
    }

    public CustomAlertDialog createByCodes(String title, String message, AlertType alertType, boolean successButtonVisible, boolean detailButtonVisible, boolean cancelButtonVisible) {
        return new CustomAlertDialog(context, alertType)
                .setTitle(title)
                .setMessage(message)
                .setPositiveVisible(cancelButtonVisible)
                .setDetailsVisible(detailButtonVisible)
                .setNegativeVisible(successButtonVisible);
    }

    public CustomAlertDialog createFromParams(AlertConfig params)
    {
        return new CustomAlertDialog(context, params.getType())
                .setTitle(params.getTitle())
                .setMessage(params.getMessage())
                .setPositiveVisible(params.getFullWidth())
                .setDetailsVisible(params.getShowCancelButton())
                .setDontShowVisible(params.getCheckboxChecked())
                .setNegativeVisible(params.getShowCheckbox());
    }

    /**
     * Dialog built around a value: the value goes to setHint, details are hidden, and both the
     * positive and negative buttons are shown.
     */
    public CustomAlertDialog createWithValue(String title ,AlertType alertType, String value) {
        return new CustomAlertDialog(context, alertType)
                .setTitle(title)
                .setHint(value)
                .setDetailsVisible(false)
                .setPositiveVisible(true)
                .setNegativeVisible(true);
    }
}
