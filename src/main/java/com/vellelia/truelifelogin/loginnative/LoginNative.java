/*
 * Shows a full-screen native login dialog, checks the typed username and password locally, and,
 * when the device is online, sends them to the authentication server on a background task. The
 * constructor builds the dialog and wires the login button, the close button and the Back key.
 * show() and hide() open and close it and report tracking events through LoginNativeInterface. On
 * success the token is stored, the account is set, the listener is told and the service may be
 * started before the dialog closes. On a server error, the error code is mapped to a localized
 * message in the bottom error text.
 */
package com.vellelia.truelifelogin.loginnative;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.authentication.ParseComServerAuthenticate;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.LanguageConfig;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginNative {
    String TAG = LoginNative.class.getSimpleName();
    PreferencesTrueID pf;
    Activity activity;
    Dialog dialog;
    LoginNativeInterface loginNativeInterface;
    LanguageConfig languageConfig;
    ParseComServerAuthenticate parseComServerAuthenticate;
    LoginServiceListener listener;
    TextView Login_txt, user_txt, pass_txt;
    TextView error_user, error_pass, error_bottom_txt;
    TextView loginbtn;
    Button button_close;
    EditText et_username, et_password;
    /**
     * These hold the text read from the two fields on the latest click; LoginAsyncTask keeps its
     * own copies.
     */
    String user, pass;

    public LoginNative(Activity activity, PreferencesTrueID pf, LoginServiceListener listener, LoginNativeInterface loginNativeInterface) {
        this.activity = activity;
        this.pf = pf;
        this.listener = listener;
        this.loginNativeInterface = loginNativeInterface;

        // Messages use the language stored in pf when this object is built; a later language
        // change is not picked up.
        languageConfig = new LanguageConfig(activity, pf.getLanguage());

        parseComServerAuthenticate = new ParseComServerAuthenticate(activity, pf);

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.activity_trueidsdk__loginnative);

        Login_txt = (TextView) dialog.findViewById(R.id.trueidsdk_Login_txt);
        user_txt = (TextView) dialog.findViewById(R.id.trueidsdk_user_txt);
        pass_txt = (TextView) dialog.findViewById(R.id.trueidsdk_pass_txt);

        et_username = (EditText) dialog.findViewById(R.id.trueidsdk_user_edt);
        et_password = (EditText) dialog.findViewById(R.id.trueidsdk_pass_edt);

        loginbtn = (TextView) dialog.findViewById(R.id.trueidsdk_login_btn);

        error_user = (TextView) dialog.findViewById(R.id.trueidsdk_error_user);
        error_pass = (TextView) dialog.findViewById(R.id.trueidsdk_error_pass);
        error_bottom_txt = (TextView) dialog.findViewById(R.id.trueidsdk_error_bottom_txt);

        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so a field holding only spaces counts as non-empty.
                user = et_username.getText().toString();
                pass = et_password.getText().toString();

                if (CheckConditionLogin(user, pass)) {
                    // Old errors are cleared before the request, so any error shown afterwards
                    // comes from this server reply.
                    showErrorMsgStatus(0);
                    getLogin(user, pass);
                }
            }
        });

        // Returning true consumes every Back key event, so Back only dismisses through hide() and the
        // cancel event is always tracked.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });


        button_close = (Button) dialog.findViewById(R.id.trueidsdk_button_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * Errors are reset on every show, so messages from an earlier session are not visible when the
     * dialog reopens.
     */
    public void show() {

        loginNativeInterface.onTrackingEvents("Login_Native_Start", false, false);
        showErrorMsgStatus(0);
        dialog.show();
    }

    /**
     * hide() is reached from Back, the close button and the success path, so Login_Native_Cancel
     * (isCancel true) is also tracked right after a successful login.
     */
    public void hide() {
        loginNativeInterface.onTrackingEvents("Login_Native_Cancel", true, false);
        dialog.dismiss();
    }

    /**
     * The id picks which of the three error views are visible: 0 none, 1 both field errors, 2 and
     * 4 user only, 3 password only, 5 bottom only. Any other id changes nothing. Callers set the
     * texts themselves.
     */
    private void showErrorMsgStatus(int id) {
        switch (id) {
            case 0:
                error_user.setVisibility(View.GONE);
                error_pass.setVisibility(View.GONE);
                error_bottom_txt.setVisibility(View.GONE);
                break;
            case 1:
                error_user.setVisibility(View.VISIBLE);
                error_pass.setVisibility(View.VISIBLE);
                error_bottom_txt.setVisibility(View.GONE);
                break;
            case 2:
                error_user.setVisibility(View.VISIBLE);
                error_pass.setVisibility(View.GONE);
                error_bottom_txt.setVisibility(View.GONE);
                break;
            case 3:
                error_user.setVisibility(View.GONE);
                error_pass.setVisibility(View.VISIBLE);
                error_bottom_txt.setVisibility(View.GONE);
                break;
            case 4:
                error_user.setVisibility(View.VISIBLE);
                error_pass.setVisibility(View.GONE);
                error_bottom_txt.setVisibility(View.GONE);
                break;
            case 5:
                error_user.setVisibility(View.GONE);
                error_pass.setVisibility(View.GONE);
                error_bottom_txt.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: both empty gives 1, then user empty
     * 2, then password empty 3, then a bad user format 4. For example, user "" and password "x"
     * shows only the user error. It returns true only when all checks pass.
     */
    public boolean CheckConditionLogin(String user, String pass) {
        if (user.isEmpty() && pass.isEmpty()) {
            showErrorMsgStatus(1);
            error_user.setText(languageConfig.error_user);
            error_pass.setText(languageConfig.error_pass);
            return false;
        } else {
            if (user.isEmpty()) {
                showErrorMsgStatus(2);
                error_user.setText(languageConfig.error_user);
                return false;
            } else if (pass.isEmpty()) {
                showErrorMsgStatus(3);
                error_pass.setText(languageConfig.error_pass);
                return false;
            } else if (!CheckEmailOrTel(user)) {
                showErrorMsgStatus(4);
                error_user.setText(languageConfig.error_wrong_user);
                return false;
            }
        }
        return true;
    }

    /**
     * A value passes if it contains at least one digit and is exactly 10 characters long, or if
     * Utils.isEmailValid accepts it. "0812345678" passes the first test, and so does "abc1234567".
     * The 9-character "081234567" falls through to the email check.
     */
    public boolean CheckEmailOrTel(String mUserName) {
        if (mUserName.matches(".*\\d+.*")) {
            if (mUserName.length() == 10) {
                return true;
            }
        }

        if (Utils.isEmailValid(mUserName)) {
            return true;
        }
        return false;
    }

    /**
     * Without internet access it shows an alert with error_internet_access and gives the listener
     * the same text. The login dialog stays open either way.
     */
    private void getLogin(String user, String pass) {
        if (Utils.hasInternetAccess()) {
            new LoginAsyncTask(user, pass).execute();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            if (!alertDialog.isShowing()) {
                alertDialog.setMessage(activity.getString(R.string.error_internet_access));
                alertDialog.setCancelable(true);
                alertDialog.setButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                alertDialog.dismiss();
            }
            listener.onLoginError(activity.getString(R.string.error_internet_access));
        }
    }

    /**
     * The server call runs in doInBackground, off the main thread; onPostExecute runs on the main
     * thread, so it can update the dialog's views.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, String> {
        String user, pass;

        public LoginAsyncTask(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Alongside the credentials it passes the client id, device id, model, location, IP
            // address and scope from pf, and returns the raw response string.
            return parseComServerAuthenticate.getAccessTokenLoginNative(user, pass, pf.getClient_id(), pf.getAndroid_id(), pf.getAndroid_model(), pf.getLocation(), pf.getIp_address(), pf.getScope());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result is reported as an error with the empty string. A result containing
            // "error" anywhere takes the error path, and anything else is treated as success.
            if (!result.isEmpty()) {
                if (result.contains("error")) {
                    // The listener gets the raw response before parsing, so it is told of the
                    // error even when the JSON has no error.code.
                    listener.onLoginError(result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // This expects a shape like {"error":{"code":...}}, and the code string is
                        // parsed to an int.
                        String error = jsonObject.getJSONObject("error").getString("code");
                        showErrorLoginCode(Integer.parseInt(error));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Login_Native_End with isSuccess true is tracked before parsing. If
                        // parsing fails, only the exception is printed; setAccount, onLoginSuccess
                        // and hide still run.
                        loginNativeInterface.onTrackingEvents("Login_Native_End", false, true);

                        JSONObject jsonObject = new JSONObject(result);
                        loginNativeInterface.setPreferencesTIDToken(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    loginNativeInterface.setAccount();

                    listener.onLoginSuccess(result, APIs.timeout);

                    // The service is started only when the stored preference asks for it.
                    if (pf.getIsRunService()) {
                        loginNativeInterface.startService();
                    }
                    hide();
                }
            } else {
                listener.onLoginError(result);
            }

        }
    }

    /**
     * Four server codes map to localized messages. Any other code leaves the message as "", so the
     * bottom view is shown empty. Login_Native_End is tracked with both flags false.
     */
    public void showErrorLoginCode(int code) {
        String message = "";
        switch (code) {
            case 1400043:
                message = languageConfig.error_server_wrong_id_4;
                break;
            case 1400038:
                message = languageConfig.error_server_wrong_id_1;
                break;
            case 1400169:
                message = languageConfig.error_server_wrong_id_2;
                break;
            case 1400019:
                message = languageConfig.error_server_wrong_id_3;
                break;
        }

        loginNativeInterface.onTrackingEvents("Login_Native_End", false, false);
        error_bottom_txt.setText(message);
        showErrorMsgStatus(5);

    }

}
