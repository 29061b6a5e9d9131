/*
 * Holds the settings for one alert dialog: title, message, alert type, whether the checkbox and
 * cancel button appear, whether the checkbox starts checked, and full-width layout. Values are set
 * only in a constructor and read through getters.
 */
package app.ui;

import app.enums.AlertType;

public class AlertConfig {
    private String title;
    private String message;
    private AlertType type;
    private boolean checkboxChecked;
    private final boolean fullWidth;
    private boolean showCheckbox;
    private boolean showCancelButton;

    /**
     * Sets the visibility flags; checkboxChecked keeps its default of false.
     */
    public AlertConfig(String title, String message,
                       AlertType type, boolean showCheckbox, boolean showCancelButton, final boolean fullWidth){
        this.title = title;
        this.message = message;
        this.type = type;
        this.showCheckbox = showCheckbox;
        this.showCancelButton = showCancelButton;
        this.fullWidth = fullWidth;
    }

    public boolean getShowCancelButton() {
        return showCancelButton;
    }

    public boolean getCheckboxChecked() {
        return checkboxChecked;
    }

    public boolean getShowCheckbox(){
        return showCheckbox;
    }

    public boolean getFullWidth(){
        return fullWidth;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public AlertType getType() {
        return type;
    }

    /**
     * Sets the checked state instead of visibility, so showCheckbox and showCancelButton stay
     * false here.
     */
    public AlertConfig(String title, String message,
                       AlertType type, boolean checkboxChecked, final boolean fullWidth){
        this.title = title;
        this.message = message;
        this.type = type;
        this.checkboxChecked = checkboxChecked;
        this.fullWidth = fullWidth;
    }
}
