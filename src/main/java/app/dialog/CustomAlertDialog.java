/*
 * Builds a custom alert dialog in two phases: chainable setters store title, message, hint, button
 * texts, click listeners and visibility flags, then onCreate inflates the layout, binds the views
 * and applyContent copies the stored values onto them. applyType picks the icon and visible
 * sections for the AlertType given to the constructor, and the stored flags turn buttons visible
 * after it. Clicks on the three buttons all land in onClick, which hands the dialog to the
 * matching AlertButtonListener. Most setters only store values, so after onCreate only setTitle,
 * setMessage and the visibility setters still reach the views.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrabex.beam.R;

import app.enums.AlertType;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;

public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null, in which case applyType changes nothing and the layout's own sections and icon
     * stay.
     */
    private final AlertType type;
    private AlertButtonListener positiveListener;
    private AlertButtonListener negativeListener;


    /**
     * An empty string means keep the layout's own text: every apply method skips a value for which
     * TextUtils.isEmpty is true, so null or "" leaves the layout text.
     */
    private String titleText = "";
    private String messageText = "";
    private String positiveText = "";
    private String negativeText = "";
    private String detailsText = "";


    private String hintText = "";
    /**
     * When null, a click on the details button dismisses the dialog instead of calling back.
     */
    private AlertButtonListener detailsListener;

    private TextView titleView;
    private TextView messageView;


    private Button positiveButton;
    private Button negativeButton;
    private Button detailsButton;

    private ImageView iconView;
    private ProgressBar progressBar;
    private EditText inputView;

    private CheckBox dontShowCheck;
    private LinearLayout dontShowContainer;
    private RadioButton emailRadio;
    private RadioButton smsRadio;



    //visible configs with defaults:
    private boolean showDetailsButton;
    /**
     * These flags start false and are read in applyContent; false never hides a view, so a button
     * stays as the layout declares unless its setter was called with true.
     */
    private boolean showNegativeButton;
    private boolean showPositiveButton;
    private boolean showDontShowAgain;


    /**
     * No views exist yet; they are bound only in onCreate, which Dialog runs when the dialog is
     * first created or shown.
     */
    public CustomAlertDialog(final Context context, final AlertType type) {
        super(context);
        this.type = type;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the session language to the stored login language on every creation, before the
        // layout is inflated.
        AppSessionManager.getInstance(this.getContext()).setLanguage(AppSessionManager.getInstance(this.getContext()).getLoginLanguage());
        // Must precede setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog);
        // Back presses and outside touches cannot close the dialog, so it closes only through
        // onClick's default dismissals, a listener or the caller.
        setCancelable(false);
        configureWindow();

        // bindViews has to run before applyContent, whose helpers dereference the bound views.
        bindViews();
        applyContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Looks up every widget by id and registers this dialog as the click listener of all three
     * buttons, so one onClick handles them.
     */
    private void bindViews() {

        //get elements from the layout
        //get dialog title

        titleView = (TextView) findViewById(R.id.custom_alert_title);

        //get dialog message
        messageView = (TextView) findViewById(R.id.custom_alert_message);

        //get the buttons
        positiveButton = (Button) findViewById(R.id.positive_button);
        negativeButton = (Button) findViewById(R.id.negative_button);
        detailsButton = (Button) findViewById(R.id.error_details_button);

        //get icon
        iconView = (ImageView) findViewById(R.id.custom_alert_imageView);
        //get progress bar
        progressBar = (ProgressBar) findViewById(R.id.custom_alert_dialog_progress_bar);

        //initialize input field
        inputView = (EditText) findViewById(R.id.custom_alert_input);

        //init the checkBoxes
        dontShowCheck = (CheckBox) findViewById(R.id.dont_show_checkBox);
        dontShowContainer = (LinearLayout) findViewById(R.id.custom_alert_dialog_dont_show_again_include);

        //init the radio buttons
        emailRadio = (RadioButton) findViewById(R.id.radioEmail);
        smsRadio = (RadioButton) findViewById(R.id.radioSms);


        //set listeners
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        detailsButton.setOnClickListener(this);
    }

    /**
     * SET TEXTS FOR THE BUTTONS:
     */
    private void applyButtonTexts() {
        // A button keeps its layout label whenever its stored text is empty.
        if (positiveButton != null && !TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        if (negativeButton != null && !TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        if (detailsButton != null && !TextUtils.isEmpty(detailsText)) {
            detailsButton.setText(detailsText);
        }
    }

    private void applyHint() {
        // The same rule for the hint: an empty string keeps the layout's hint.
        if (!TextUtils.isEmpty(hintText)) {
            inputView.setHint(hintText);
        }
    }

    private void applyTitleAndMessage() {
        // Called from applyContent and directly by setTitle and setMessage; the null checks make
        // those setters just store the text when views are not bound yet.
        if (titleView != null && !TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (messageView != null && !TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
            // Lets a long message scroll inside its TextView; the movement method is attached only
            // when a message is set.
            messageView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * applyType runs before the flags are applied, so for PROGRESS its setXVisible(false) calls
     * clear the flags first and no button is turned visible afterwards.
     */
    private void applyContent() {

        //APPLY THE TEXTS FIRST:
        applyTitleAndMessage();
        applyHint();
        applyButtonTexts();

        applyType();

        //NOW THE VISIBLITY OF THE COMPONENTS:
        setDontShowVisible(this.showDontShowAgain);
        setDetailsVisible(this.showDetailsButton);
        setNegativeVisible(this.showNegativeButton);
        setPositiveVisible(this.showPositiveButton);


    }

    private void configureWindow() {
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Full window width, with height following the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

    }

    /**
     * Returns the current text in every case; when it is empty it also shows errorText as the
     * field's error and returns "", so callers must test the result themselves. Needs onCreate to
     * have run, because inputView is null before that.
     */
    public String validateInput(String errorText) {

        String inputValue = inputView.getText().toString();
        if (android.text.TextUtils.isEmpty(inputValue)) {
            inputView.setError(errorText);
        }
        return inputValue;
    }

    public RadioButton getEmailRadio() {
        return emailRadio;
    }

    /**
     * All four visibility setters follow this pattern: the flag is stored for applyContent, and if
     * the view is already bound a true value shows it at once; false only clears the flag.
     */
    public CustomAlertDialog setDontShowVisible(boolean isVisible) {
        this.showDontShowAgain = isVisible;
        if (isVisible && dontShowContainer != null) {
            dontShowContainer.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomAlertDialog setDetailsVisible(boolean isVisible) {
        this.showDetailsButton = isVisible;
        if (isVisible && detailsButton != null) {
            detailsButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomAlertDialog setNegativeVisible(boolean isVisible) {
        this.showNegativeButton = isVisible;
        if (isVisible && negativeButton != null) {
            negativeButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomAlertDialog setPositiveVisible(boolean isVisible) {
        this.showPositiveButton = isVisible;
        if (isVisible && positiveButton != null) {
            positiveButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Must be called after onCreate, since dontShowCheck is null before bindViews. Each check
     * change is saved through PushRegistrationManager's setDontShowAgain.
     */
    public CustomAlertDialog bindDontShowCheckbox() {

        dontShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dontShowCheck.setChecked(isChecked);
                PushRegistrationManager.getInstance(getContext()).setDontShowAgain(isChecked);
            }
        });

        return this;
    }

    /**
     * Stores text and handler only; the button appears only if setDetailsVisible(true) is also
     * called.
     */
    public CustomAlertDialog setDetailsButton(String detailsText, AlertButtonListener handler) {
        this.detailsText = detailsText;
        this.detailsListener = handler;
        return this;
    }

    public CustomAlertDialog setHint(String hint) {
        this.hintText = hint;
        return this;
    }

    /**
     * Resolves the string now but, unlike setMessage, does not push it to the view, so it takes
     * effect only when onCreate applies content.
     */
    public CustomAlertDialog setMessageRes(int message) {
        this.messageText = getContext().getString(message);
        return this;
    }

    /**
     * Also writes the text to the view immediately when the dialog has already been created.
     */
    public CustomAlertDialog setMessage(String message) {
        this.messageText = message;
        applyTitleAndMessage();
        return this;
    }


    public CustomAlertDialog setNegativeButton(String negativeButtonText, AlertButtonListener handler) {
        this.negativeListener = handler;
        this.negativeText = negativeButtonText;
        return this;
    }

    /**
     * Like setPositiveButton, but takes a string resource id that is resolved at call time.
     */
    public CustomAlertDialog setPositiveButtonRes(int positiveButtonTextRes, AlertButtonListener handler) {
        this.positiveListener = handler;

        this.positiveText = getContext().getString(positiveButtonTextRes);
        return this;
    }

    public CustomAlertDialog setPositiveButton(String positiveButtonText, AlertButtonListener handler) {
        this.positiveListener = handler;
        this.positiveText = positiveButtonText;
        return this;
    }

    /**
     * A String argument selects this overload over Dialog's setTitle(CharSequence), so the text
     * goes to the custom title view; the window title bar is removed in onCreate anyway.
     */
    public CustomAlertDialog setTitle(String title) {
        this.titleText = title;
        applyTitleAndMessage();
        return this;
    }

    /**
     * Stores only; like setMessageRes it reaches the view only when onCreate applies content.
     */
    public CustomAlertDialog setTitleRes(int title) {
        this.titleText = getContext().getString(title);
        return this;
    }

    /**
     * Needs bound views, so it works only from onCreate onwards. The message section is made
     * visible for every non-null type, and INPUT then hides it again.
     */
    public CustomAlertDialog applyType() {
        if (type != null) {
            final View messageViewLayout = findViewById(R.id.custom_alert_dialog_layout_message_include);
            messageViewLayout.setVisibility(View.VISIBLE);
            switch (type) {
                case SUCCESS:
                    iconView.setImageResource(R.drawable.success_anim);
                    titleView.setVisibility(View.VISIBLE);
                    // If the drawable is not an AnimatedVectorDrawable the cast throws, and the
                    // static success icon replaces the animated one.
                    try {
                        AnimatedVectorDrawable cc = (AnimatedVectorDrawable) iconView.getDrawable();
                        cc.start();
                    } catch (Exception ex) {
                        iconView.setImageResource(R.drawable.ic_success);
                    }
                    break;
                case ERROR:
                    iconView.setImageResource(R.drawable.warning);

                    // Same fallback as SUCCESS, to the static error icon.
                    try {
                        AnimatedVectorDrawable cc = (AnimatedVectorDrawable) iconView.getDrawable();
                        cc.start();
                    } catch (Exception ex) {
                        iconView.setImageResource(R.drawable.ic_dialog_error);
                    }


                    break;
                case WARNING:
                    // Only this case and PROGRESS set the icon's visibility; the others keep the
                    // layout's setting.
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_info);
                    titleView.setVisibility(View.VISIBLE);


                    break;
                case INFO:
                    iconView.setImageResource(R.drawable.ic_information);
                    break;
                case INPUT:
                    //hide message layout , show input layout
                    messageViewLayout.setVisibility(View.GONE);
                    final View inputViewLayout = findViewById(R.id.custom_alert_dialog_layout_input_include);
                    // The radio section, with the email and SMS choices, is shown together with
                    // the input field.
                    final View radioLayout = findViewById(R.id.custom_alert_dialog_layout_radio_include);
                    iconView.setImageResource(R.drawable.ic_email);
                    inputViewLayout.setVisibility(View.VISIBLE);
                    radioLayout.setVisibility(View.VISIBLE);
                    break;
                case DANGER:
                    iconView.setImageResource(R.drawable.ic_alert);
                    break;
                case PROGRESS:
                    iconView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);


                    titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    //mark all buttons as not shown
                    setPositiveVisible(false);
                    setDetailsVisible(false);
                    setNegativeVisible(false);

                    progressBar.setProgress(100);

                    //not cancelable..
                    this.setCancelable(false);
                    break;
                default:
                    // Any other type hides the details button, but a true details flag shows it
                    // again when applyContent runs afterwards.
                    detailsButton.setVisibility(View.GONE);
                    break;
            }
        }
        return this;
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id. A positive click without a listener does nothing, and since the
        // dialog is not cancelable it stays open; negative and details clicks without a listener
        // dismiss it. Listeners must dismiss the dialog themselves if it should close.
        int id = v.getId();
        if (id == R.id.positive_button) {
            if (positiveListener != null) {
                positiveListener.onButtonClick(this);
            }
        } else if (id == R.id.negative_button) {
            if (negativeListener != null) {
                negativeListener.onButtonClick(this);
            } else {
                this.dismiss();
            }
        } else if (id == R.id.error_details_button) {
            if (detailsListener != null) {
                detailsListener.onButtonClick(this);
            } else {
                this.dismiss();
            }
        }
    }

    /**
     * Receives the dialog itself, so a handler can dismiss it or read its input through
     * validateInput.
     */
    public interface AlertButtonListener {
        void onButtonClick(CustomAlertDialog customAlertDialog);

    }


}
