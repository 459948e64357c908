/*
 * Shows a titled alert with a Close button and, for some dialog types, a second positive button,
 * then reports which button was pressed to a callback. A factory method packs the callback tag,
 * title, message, type and extras into the fragment arguments; the exception-based factory works
 * out the title and message first. When the dialog is built, the type decides two things: whether
 * the callback is the hosting activity or a fragment found by tag, and which positive button
 * appears. Both buttons share one listener, which hands back the stored type and extras so the
 * receiver can tell which alert closed.
 */
package com.dradarel.guard2me.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.model.MoException;

public class FrDialogAlert extends DialogFragment {
    /**
     * Tag under which callers add this alert to the fragment manager.
     */
    public static final String tDialogAlert = "tDialogAlert";

    /**
     * Receives the outcome of a button press: true for the positive button, false for Close, plus
     * the type and extras the dialog was created with.
     */
    public interface IAlertCallback {
        public void onAlertDialogClose(boolean positiveResponse, DialogType dialogType, Bundle extras);        
    }

    /**
     * FRAGM_ types report to a fragment found by tag and ACT_ types to the activity. Both RETRY
     * types add a Retry button, ACT_GCM adds a view button, and FRAGM_STANDARD has only Close.
     */
    public static enum DialogType { FRAGM_STANDARD, FRAGM_RETRY, ACT_RETRY, ACT_GCM };

    private static final String kCallback = "kCallback";
    private static final String kTitle = "kTitle";
    private static final String kMessage = "kMessage";
    private static final String kExtras = "kExtras";
    private static final String kType = "kType";

    private IAlertCallback callback;
    private Bundle extras;
    private DialogType dialogType;

    /**
     * Every value is kept in the arguments bundle rather than in fields, so it is still there when
     * the framework re-creates the fragment; extras may be null.
     */
    static FrDialogAlert newInstance(String callbackFragmentTag, String title, String message, DialogType dialogType, Bundle extras) {
        FrDialogAlert frAlert = new FrDialogAlert();
        Bundle arguments = new Bundle();
        arguments.putString(kCallback, callbackFragmentTag);
        arguments.putString(kTitle, title);
        arguments.putString(kMessage, message);
        arguments.putSerializable(kType, dialogType);
        arguments.putBundle(kExtras, extras);
        frAlert.setArguments(arguments);
        return frAlert;
    }

    static FrDialogAlert newInstance(String callbackFragmentTag, Exception exception, DialogType dialogType, Bundle extras) {
        String title = null;
        String message = null;

        // Any other exception type, or a null exception, leaves title and message null, so the
        // dialog shows neither.
        if (exception instanceof MoException.HttpException) {            
            title = ((MoException.HttpException) exception).getTitle();
            message = ((MoException.HttpException) exception).getMessage();
        }
        else if (exception instanceof MoException.ConnectionException) {
            title = App.context.getString(R.string.errc_title);
            message = ((MoException.ConnectionException) exception).getMessage();
        }        
        else if (exception instanceof MoException.FatalException) {
            title = App.context.getString(R.string.Error);
            message =((MoException.FatalException) exception).getMessage();
        }
        return newInstance(callbackFragmentTag, title, message, dialogType, extras);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(kTitle);
        String message = getArguments().getString(kMessage);
        extras = getArguments().getBundle(kExtras);
        if (extras == null )
            extras = new Bundle();
        dialogType = (DialogType) getArguments().getSerializable(kType);

        // The callback is resolved each time the dialog is built, because only a tag or the
        // activity reference can be recovered after re-creation.
        try {
            if (dialogType == DialogType.ACT_RETRY || dialogType == DialogType.ACT_GCM)
                callback = (IAlertCallback) getActivity();
            else if (dialogType == DialogType.FRAGM_STANDARD || dialogType == DialogType.FRAGM_RETRY) { 
                String callbackFragmentTag = getArguments().getString(kCallback);
                callback = (IAlertCallback) getFragmentManager().findFragmentByTag(callbackFragmentTag);
            }
        } catch (ClassCastException e) {
            // A host whose activity or tagged fragment does not implement IAlertCallback fails at
            // once with IllegalStateException.
            throw new IllegalStateException(getActivity().getClass().getSimpleName() + " must implement IAlertCallback interface.");
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);

        dialogBuilder.setNegativeButton(R.string.Close, onDialogCloseListener);
        if (dialogType == DialogType.ACT_RETRY || dialogType == DialogType.FRAGM_RETRY) {
            dialogBuilder.setPositiveButton(App.context.getString(R.string.Retry), onDialogCloseListener);
        }
        else if(dialogType == DialogType.ACT_GCM) {       
            dialogBuilder.setPositiveButton(App.context.getString(R.string.view), onDialogCloseListener);
        }

        return dialogBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Touching outside dismisses the alert without going through the click listener, so the
        // callback is not told in that case.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private DialogInterface.OnClickListener onDialogCloseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any other button id is ignored; only the positive and negative buttons are ever set.
            if (which == AlertDialog.BUTTON_POSITIVE)
                callback.onAlertDialogClose(true, dialogType, extras);
            else if (which == AlertDialog.BUTTON_NEGATIVE)
                callback.onAlertDialogClose(false, dialogType, extras);
        }
    };
}
