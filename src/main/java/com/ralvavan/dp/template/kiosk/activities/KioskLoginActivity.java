/*
 * Lets the user link this device to an account with an email and password, unlink it, and restore
 * in-app purchases. Linking runs as a chain of asynchronous controller callbacks: validForm asks
 * the controller to look up the email, onAccountFounded either links at once or offers to create
 * the account, onAccountCreated then links, and onAccountLinked reports success and closes with a
 * result code. Unlinking and restoring each take one request and one callback, and every failure
 * goes through showFailure. The email and password in progress live in static fields, so each step
 * of the chain reads the same pair.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.OnAllTransactionsRestoredListener;
import com.ralvavan.stats.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;

import java.util.Map;

/**
 * Activity used to link or unlink a device to a user account
 */
public class KioskLoginActivity extends KioskBaseDialogActivity  implements
        View.OnClickListener, KioskKitConnectionListener, View.OnTouchListener, OnAllTransactionsRestoredListener {

    /** Result code when the device is now linked */
    public static int ACTIVITY_RESULT_NOW_LINKED = 57;
    /** Result code when the device is now unlinked */
    public static int ACTIVITY_RESULT_NOW_UNLINKED = 52;
    /** Result code when the transactions are restored */
    public static int ACTIVITY_RESULT_NOW_RESTORED = 53;

    /** Login and password being processed (creation and link) */
    public static String sProcessedEmail, sProcessedPassword;

    /** Button validate */
    private Button _okButton;
    /** Button restore */
    private Button _restoreButton;
    /** EditText login */
    private EditText _loginText;
    /** EditText password */
    private EditText _passwordText;

    /** TextView error */
    private TextView _errorTextView;

    /** TextView restore */
    private TextView _restoreText;

    /** Separator view */
    private View _restoreSeparator;

    /** Kiosk controller */
    private KioskKitController _kkControl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set and the controller fetched before super.onCreate, so _kkControl is
        // already assigned if the base class builds or refreshes the interface during its own
        // onCreate.
        setTitle(R.string.account);

        _kkControl = KioskKitController.getInstance(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The listener is added here and removed in onPause, so connection callbacks reach this
        // activity only while it is in the foreground; a reply that arrives while it is paused is
        // not delivered to it.
        _kkControl.addKioskKitConnectionListener(this);
        super.onResume();
    }


    @Override
    protected void buildUI() {
        // Each view looked up here is used by refreshUI and the click and callback handlers, so
        // this must run before any of them.
        setContentView(com.focusmediacom.ecotraveller.android.R.layout.account_layout);

        _okButton = (Button) findViewById(com.focusmediacom.ecotraveller.android.R.id.
                ok_button);
        _okButton.setOnClickListener(this);
        _loginText = (EditText) findViewById(com.focusmediacom.ecotraveller.android.R.id.loginedit);
        _passwordText = (EditText) findViewById(com.focusmediacom.ecotraveller.android.R.id.pwdedit);
        _errorTextView = (TextView) findViewById(com.focusmediacom.ecotraveller.android.R.id.connectionError);
        _restoreText = (TextView) findViewById(com.focusmediacom.ecotraveller.android.R.id.account_layout_restore_textview);
        _restoreButton = (Button) findViewById(com.focusmediacom.ecotraveller.android.R.id.restore_button);
        _restoreSeparator = findViewById(com.focusmediacom.ecotraveller.android.R.id.account_layout_separator_view);

        // Pressing done, search or enter on the password field submits the form just as the link
        // button does.
        _passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    validForm();
                    handled = true;
                }
                return handled;
            }
        });

        super.buildUI();
    }

    /**
     * Shows one of two states. Unlinked: both fields are editable and the password is masked.
     * Linked: the fields are locked and reused as labels, and the password field is unmasked so it
     * can show the linked login.
     */
    @Override
    protected void refreshUI() {

        // Both buttons need a connection: offline they stay disabled even when interfaceEnable is
        // true.
        final boolean online = Internet.checkInternetConnection(this);

        if (!_kkControl.isLinked()) {
            _okButton.setText(R.string.link);
            _loginText.setEnabled(interfaceEnable);
            _loginText.setCursorVisible(true);
            _passwordText.setEnabled(interfaceEnable);
            _passwordText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            _passwordText.setGravity(Gravity.LEFT);
            _passwordText.setCursorVisible(true);
        } else {
            // When linked there is nothing to type, so the soft keyboard is kept hidden.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            _loginText.setEnabled(false);
            _loginText.setCursorVisible(false);
            _loginText.setText(R.string.device_linked_to_the_account__);

            _passwordText.setEnabled(false);
            _passwordText.setCursorVisible(false);
            _passwordText.setTransformationMethod(null);
            _passwordText.setGravity(Gravity.CENTER);
            _passwordText.setText(_kkControl.getLinkedLogin());
            _okButton.setText(R.string.unlink);
        }

        // The whole restore section is hidden when the controller cannot restore purchases.
        // Otherwise the "-AppStoreName-" placeholder in its text is replaced by the store's
        // display name.
        if(!KioskKitController.getInstance(this).canRestoreInAppTransactions()) {
            _restoreText.setVisibility(View.GONE);
            _restoreButton.setVisibility(View.GONE);
            _restoreSeparator.setVisibility(View.GONE);
        } else {
            _restoreText.setText(getResources().getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account).replace("-AppStoreName-", _kkControl.getInAppStoreDisplayName()));
        }

        _okButton.setEnabled(interfaceEnable && online);
        _restoreButton.setEnabled(interfaceEnable && online);
    }

    /**
     * Link or unlink from one button: the controller's current link state decides which. The
     * connection is checked again at click time because it may have dropped since the last
     * refreshUI.
     */
    @Override
    public void onClick(View view) {
        if (view == _okButton) {
            if (Internet.checkInternetConnection(this)) {
                if (!_kkControl.isLinked()) {
                    validForm();
                } else if (_kkControl.isLinked()) {
                    // The spinner and the disabled interface stay in place until onAccountUnlinked
                    // hides or restores them.
                    setSpinnerVisibility(true);
                    _kkControl.unlinkDeviceWithUser();
                    setInterfaceEnable(false);
                }
            } else {
                ConnectionError err = ConnectionErrorFactory.getInstance(this)
                        .getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                DialogUtils.showSimpleDialog(KioskLoginActivity.this,
                        android.R.drawable.ic_dialog_alert, getResources()
                                .getString(R.string.error),
                        err.getMessage(),
                        null);
                // The refresh disables both buttons, since the connection check now fails.
                refreshUI();
            }
        }
    }


    /**
     * Asks for confirmation before restoring. The interface is disabled at once and is enabled
     * again only if the user answers no or cancels; a yes starts the restore with this activity as
     * the listener for onAllTransactionsRestored.
     */
    public void restoreButtonClicked(View v) {
        if(!isFinishing()) {
            setInterfaceEnable(false);
            DialogUtils.showSimpleQuestionDial(KioskLoginActivity.this, com.focusmediacom.ecotraveller.android.R.drawable.afdptek_ic_dialog_account, getResources().getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_restore_transactions),
                    getResources().getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_restore_are_u_sure).replace("-AppStoreName-", _kkControl.getInAppStoreDisplayName()), getResources().getString(R.string.yes), getResources().getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {
                        @Override
                        public void dialogResponse(boolean positive, Object tag) {
                            if (positive == true) {
                                _kkControl.restoreInAppTransactions(KioskLoginActivity.this);
                            } else {
                                setInterfaceEnable(true);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                            setInterfaceEnable(true);
                        }
                    });
        }
    }

    /**
     * Called once the controller has finished restoring. On success the activity closes with
     * ACTIVITY_RESULT_NOW_RESTORED when the user dismisses the dialog; on any other error type the
     * failure is shown and the screen is handed back.
     */
    @Override
    public void onAllTransactionsRestored(ConnectionError error) {
        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if(!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(KioskLoginActivity.this, com.focusmediacom.ecotraveller.android.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.account),
                        getResources().getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_restore_succeed), new Runnable() {
                            @Override
                            public void run() {
                                setResult(KioskLoginActivity.ACTIVITY_RESULT_NOW_RESTORED);
                                finish();
                            }
                        });
            }
        } else {
            showFailure(error);
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        _kkControl.removekioskKitConnectionListener(this);
        super.onPause();
    }

    /**
     * Copies both fields into the static pair before checking them. The email is checked first, so
     * when both are empty only the missing-email message appears. When both are filled, the error
     * line is hidden, the interface is locked and the account lookup starts.
     */
    private void validForm() {
        sProcessedEmail = _loginText.getText().toString();
        sProcessedPassword = _passwordText.getText().toString();

        if (StringUtils.isNullOrEmpty(sProcessedEmail)) {
            _errorTextView.setText(com.focusmediacom.ecotraveller.android.R.string.afdptek_email_missing);
            _errorTextView.setVisibility(View.VISIBLE);

        } else if (StringUtils.isNullOrEmpty(sProcessedPassword)) {
            _errorTextView.setText(com.focusmediacom.ecotraveller.android.R.string.afdptek_password_missing);
            _errorTextView.setVisibility(View.VISIBLE);
        } else {
            _errorTextView.setVisibility(View.INVISIBLE);
            setInterfaceEnable(false);
            setSpinnerVisibility(true);
            _kkControl.lookUpUserAccount(sProcessedEmail);
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean isAccountFound) {
        if(isAccountFound) {
            _kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
        } else if(!isFinishing()){
            setSpinnerVisibility(false);
            DialogUtils.showSimpleQuestionDial(this, com.focusmediacom.ecotraveller.android.R.drawable.afdptek_ic_dialog_account, getResources().getString(R.string.new_account),
                    getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                    getResources().getString(R.string.yes), getResources().getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean positiveResponse, Object arg) {
                            if(positiveResponse) {
                                _kkControl.createUserAccount(sProcessedEmail, sProcessedPassword);
                            } else {
                                setInterfaceEnable(true);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object arg) {
                            setInterfaceEnable(true);
                        }
                    });
        }
    }

    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError err) {
        if(err.getType() == ConnectionError.ConnectionErrorType.NoError) {
            _kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
        } else {
            showFailure(err);
        }
    }

    @Override
    public void onAccountLinked(KioskKitController controller, String name, ConnectionError error) {

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if(!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(KioskLoginActivity.this,
                        com.focusmediacom.ecotraveller.android.R.drawable.afdptek_ic_dialog_account,
                        getResources().getString(R.string.account),
                        getResources().getString(
                                R.string.this_device_is_now_linked_to_this_account___a__).replace(
                                "%@", sProcessedEmail), new Runnable() {
                            @Override
                            public void run() {
                                KioskLoginActivity.this.setResult(ACTIVITY_RESULT_NOW_LINKED);
                                KioskLoginActivity.this.finish();
                            }
                        });
            }
        } else {
            showFailure(error);
        }
    }

    /**
     * A failed creation, link, unlink or restore shows its error and gives the screen back, even
     * when the activity is finishing and no dialog is shown.
     */
    private void showFailure(ConnectionError error) {
        if(!isFinishing()) {
            setSpinnerVisibility(false);
            DialogUtils.showSimpleDialog(KioskLoginActivity.this,
                    android.R.drawable.ic_dialog_alert, getResources()
                            .getString(R.string.error), error.getMessage(),
                    null);
        }
        setInterfaceEnable(true);
    }

    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if(!isFinishing()) {
                setSpinnerVisibility(false);
                DialogUtils.showSimpleDialog(KioskLoginActivity.this,
                        com.focusmediacom.ecotraveller.android.R.drawable.afdptek_ic_dialog_account,
                        getResources().getString(R.string.account),
                        getResources()
                                .getString(
                                        R.string.this_device_has_been_unlinked_from_this_account),
                        new Runnable() {
                            @Override
                            public void run() {
                                KioskLoginActivity.this.setResult(ACTIVITY_RESULT_NOW_UNLINKED);
                                KioskLoginActivity.this.finish();
                            }
                        });
            }
        } else {
            showFailure(error);
        }
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
        //not used in activity
    }

    @Override
    public void onInformationsGot(KioskKitController manager, ConnectionError error, Map<String, String> userInfo) {
        //not used in activity
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
        //not used in activity
    }
}
