/*
 * Presents a login dialog that sends the typed credentials to the server through a loader and, on
 * success, stores them and tells the hosting activity. The login button validates the fields and
 * restarts the loader with the credentials. Results come back in onLoadFinished, which either
 * saves the credentials and calls onLoginComplete or adds an alert. A 401 reply gives a plain
 * alert and other failures a Retry alert that re-runs the button handler. When the arguments mark
 * login as required, the dialog cannot be dismissed and backing out finishes the activity.
 */
package com.dradarel.guard2me.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoString;
import com.dradarel.guard2me.model.MoException;
import com.dradarel.guard2me.ui.FrDialogAlert.DialogType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FrLogin extends DialogFragment implements LoaderManager.LoaderCallbacks<String>, FrDialogAlert.IAlertCallback, FrDialogProgress.IProgressCallback {
    /**
     * Implemented by the hosting activity, which is told once the server accepts the credentials.
     */
    public interface ILoginCallback {
        public void onLoginComplete();        
    }

    public static final String tLogin = "tag_login";
    /**
     * Argument flag: when true, the user may not close the dialog without logging in. An absent
     * flag counts as false.
     */
    public static final String kLoginRequired = "kLoginRequired";
    private static final String kUsername = "kUsername";
    private static final String kPassword = "kPassword";

    private Button btnLogin;
    private EditText txtUsername;
    private EditText txtPassword;
    private ILoginCallback callback;

    static FrLogin newInstance(Bundle args) {
        FrLogin frLogin = new FrLogin();
        frLogin.setArguments(args);
        return frLogin;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The activity is cast here, so hosting this dialog in an activity without
            // ILoginCallback fails as soon as the dialog is built.
            callback = (ILoginCallback) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("Activity instantiated " + getClass().getSimpleName() + " fragment must implement ILoginCallback interface.");
        }
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Resizing for the soft keyboard keeps the fields and button visible while typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Drawable shBkg = getResources().getDrawable(R.drawable.sh_bkg_white);
        dialog.getWindow().setBackgroundDrawable(shBkg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setOnKeyListener(onBackClickListener);
        // Back and outside touches can close the dialog only when login is not required.
        getDialog().setCancelable(!getArguments().getBoolean(kLoginRequired));
        getDialog().setCanceledOnTouchOutside(!getArguments().getBoolean(kLoginRequired));
        return inflater.inflate(R.layout.fr_login, container, false);
    }

    @Override    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is registered without credentials and with kLaunchRequired false; initLoader
        // reconnects to a loader that already exists for this id and keeps its arguments.
        Bundle args = new Bundle();
        args.putString(kUsername, null);
        args.putString(kPassword, null);
        args.putBoolean("kLaunchRequired", false); 
        getLoaderManager().initLoader(Helper.idLoaderLogin, args, this);

        txtUsername = (EditText) getDialog().findViewById(R.id.frlogin_name);
        txtPassword = (EditText) getDialog().findViewById(R.id.frlogin_pass);
        btnLogin = (Button) getDialog().findViewById(R.id.frlogin_button);
        btnLogin.setOnClickListener(onLoginClickListener);
        
        // Use past login name if any
        txtUsername.setText(Helper.getUsername());
    }

    private final View.OnClickListener onLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

            // Both fields are trimmed, so input of only spaces counts as empty and brings up the
            // empty-credentials alert, which has only Close.
            String username = txtUsername.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();
            
            if (username.length() == 0 || password.length() == 0) {
                String title = getActivity().getString(R.string.Error);
                String message = getActivity().getString(R.string.err_emptycredentials);
                FrDialogAlert frAlert = FrDialogAlert.newInstance(tLogin, title, message, DialogType.FRAGM_STANDARD, null);
                frAlert.show(getFragmentManager(), FrDialogAlert.tDialogAlert);
            } else {
                // restartLoader replaces any earlier login loader, so each press sends a new
                // request with these credentials and kLaunchRequired true.
                Bundle args = new Bundle();
                args.putString(kUsername, username);
                args.putString(kPassword, password);
                args.putBoolean("kLaunchRequired", true); 
                getLoaderManager().restartLoader(Helper.idLoaderLogin, args, FrLogin.this);
            }            
        }
    };

    private final DialogInterface.OnKeyListener onBackClickListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            boolean finishActivity = false;
            // When login is required, releasing back closes the whole activity and the event is
            // consumed; otherwise returning false leaves the default back handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && getArguments().getBoolean(kLoginRequired)) {
                    getActivity().finish();
                    finishActivity = true;
            }
            return finishActivity;
        }
    };

    @Override
    public void onAlertDialogClose(boolean positiveResponse,
            DialogType dialogType, Bundle extras) {
        // Retry simply repeats the button press, so the request is rebuilt from the current field
        // contents.
        if ((dialogType == DialogType.FRAGM_RETRY) && positiveResponse)
            onLoginClickListener.onClick(btnLogin);
    }

    @Override
    public void onProgressCancel(Bundle extras) {
        // Cancel the running request, then destroy the loader so no result reaches onLoadFinished.
        Loader<String> httpLoader = getLoaderManager().getLoader(Helper.idLoaderLogin);
        ((LoString) httpLoader).cancelLoading();
        getLoaderManager().destroyLoader(Helper.idLoaderLogin);
    }

    public static String getLoginRequestJsonBody(String username, String password) {
        JSONObject jsonBody = new JSONObject();

        // Used when the package's own info cannot be read; otherwise the version name is appended
        // to the prefix.
        String appType = "lnf_guard2me_x";        
        try {
            appType = "lnf_guard2me_" + App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Left-pad the device id with zeros to at least 16 characters
        String androidId = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, a 14-character id gets two leading zeros; ids of 16 or more characters are
        // unchanged.
        while (androidId.length() < 16)
            androidId = "0" + androidId;

        // A JSONException stops filling at that key, and the body built so far is still returned.
        try {
            jsonBody.put("language", Locale.getDefault().getLanguage());
            jsonBody.put("username", username);
            jsonBody.put("password", password);
            jsonBody.put("apptype", appType);
            jsonBody.put("mobid", androidId);
            jsonBody.put("mobidtype", 3);
            jsonBody.put("pushtoken", Helper.getGcmRegistrationId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // When called through onActivityCreated, args holds null credentials; org.json's put with
        // a null value removes the key, so that body omits username and password.
        String jsonBody = getLoginRequestJsonBody(args.getString(kUsername), args.getString(kPassword));
        args.putString("kUrl", "track/login");
        args.putString("kJsonBody", jsonBody);       
        return new LoString(getActivity(), HttpLoader.LoaderType.LOGIN, args, tLogin, null);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String loginResponse) {  
        // A non-null response is taken to mean the server accepted the credentials.
        if (loginResponse != null) {
            // Login and password are the correct ones: save it
            Helper.setUsername(txtUsername.getText().toString().trim());
            Helper.setPassword(txtPassword.getText().toString().trim());
            callback.onLoginComplete();

        } else {
            Exception e = ((LoString) loader).getException();
            FrDialogAlert frAlert;

            // HTTP 401 means the credentials were rejected; retrying would send the same data, so
            // this alert offers only Close.
            if ((e instanceof MoException.HttpException) && (((MoException.HttpException) e).getHttpCode() == 401))
                frAlert = FrDialogAlert.newInstance(tLogin, getResources().getString(R.string.Error), getResources().getString(R.string.err_wrongcredentials), DialogType.FRAGM_STANDARD, null);
            else 
                frAlert = FrDialogAlert.newInstance(tLogin, e, DialogType.FRAGM_RETRY, null);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(frAlert, FrDialogAlert.tDialogAlert);
            // commitAllowingStateLoss allows the alert to be added even after the activity has
            // saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {        
    }
}
