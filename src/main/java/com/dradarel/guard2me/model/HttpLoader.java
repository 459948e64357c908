/*
 * Base AsyncTaskLoader for the app's REST calls. The constructor turns a LoaderType and an args
 * bundle holding a URL and an optional JSON body into an HttpWorker. loadInBackground shows a
 * progress dialog on the main thread, lets the subclass run and parse the request, logs in again
 * once and retries after a 401, then dismisses the dialog. Failures are stored rather than thrown
 * and are read through getException. onStartLoading re-delivers a cached result, delivers null
 * after a failure, or starts a load only when the args set kLaunchRequired, and cancelLoading
 * aborts the request and stops later starts.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.ApacheClient;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.core.HttpWorker;
import com.dradarel.guard2me.ui.FrDialogProgress;
import com.dradarel.guard2me.ui.FrLogin;

import java.io.IOException;

/**
 * An abstract HttpLoader that performs an HTTP request asynchronously.
 */
public abstract class HttpLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Bundle keys read by createHttpWorker and the constructor.
     */
    public static final String kJsonString = "kJsonBody";

    public static final String kUrl = "kUrl";

    /**
     * When this is false or absent, onStartLoading never delivers a result or starts a load.
     */
    public static final String kLaunchRequired = "kLaunchRequired";

    /**
     * createHttpWorker maps each type to an HTTP method.
     */
    public enum LoaderType {LOGIN, LOGOUT, DEVICE_LIST, FLEET_LIST, LOCATIONLIST_LIVE, LOCATIONLIST_PAST,
        ALERT_LIST, ALERT_MAP, PREFERENCE_GET, PREFERENCE_SET, LOCATION_INFO, ZONE_GET,
        ZONE_SET, ZONE_DELETE}

    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Uses the concrete subclass's simple name, so each subclass logs under its own tag.
     */
    private final String tag = "LNF_" + getClass().getSimpleName();

    private FragmentManager fragmentManager;

    private LoaderType loaderType;
    protected Bundle args;
    /**
     * Set by loadInBackground on failure. Nothing here clears it, so once a load has failed every
     * later start delivers null.
     */
    private Exception exception;
    /**
     * Passed unchanged to FrDialogProgress.newInstance when the progress dialog is shown.
     */
    private String progressCallback;
    private Bundle progressExtras;

    private boolean isLaunchRequired;
    /**
     * Set by cancelLoading; once true, onStartLoading does nothing.
     */
    private boolean isLoadingCancelled;

    private HttpWorker httpWorker;
    /**
     * The last result that was loaded, which onStartLoading re-delivers instead of loading again.
     */
    protected D resultObject;

    public HttpLoader(FragmentActivity activity, LoaderType loaderType, Bundle args,
                      String progressCallback, Bundle progressExtras) {
        super(activity);
        this.loaderType = loaderType;
        // The loader keeps its own copy, so keys the caller adds to its bundle later do not reach
        // this loader.
        this.args = (Bundle) args.clone();
        this.fragmentManager = activity.getSupportFragmentManager();
        this.progressCallback = progressCallback;
        this.progressExtras = progressExtras;
        // The worker is built once here and replaced only by the retry after a 401.
        httpWorker = createHttpWorker(loaderType, args);
        isLaunchRequired = args.getBoolean(kLaunchRequired);
        // This is a static setting, so it turns off debug logging for every LoaderManager.
        LoaderManager.enableDebugLogging(false);
    }

    /**
     * LOGIN posts the JSON body, PREFERENCE_SET and ZONE_SET use PUT, ZONE_DELETE uses DELETE, and
     * the other ten types use GET. All fourteen types are covered, so the result is null only when
     * loaderType is null.
     */
    protected final HttpWorker createHttpWorker(final LoaderType loaderType, Bundle args) {
        HttpWorker httpWorker = null;
        String jsonString = args.getString(kJsonString);
        String url = args.getString(kUrl);
        if (loaderType == LoaderType.LOGIN) {
            httpWorker = new HttpWorker(url, jsonString, HttpWorker.HttpMethod.POST);
        } else {
            if (loaderType == LoaderType.PREFERENCE_SET || loaderType == LoaderType.ZONE_SET) {
                httpWorker = new HttpWorker(url, jsonString, HttpWorker.HttpMethod.PUT);
            } else  if (loaderType == LoaderType.DEVICE_LIST
                    || loaderType == LoaderType.FLEET_LIST
                    || loaderType == LoaderType.LOCATIONLIST_LIVE
                    || loaderType == LoaderType.LOCATIONLIST_PAST
                    || loaderType == LoaderType.ALERT_LIST
                    || loaderType == LoaderType.ALERT_MAP
                    || loaderType == LoaderType.PREFERENCE_GET
                    || loaderType == LoaderType.LOCATION_INFO
                    || loaderType == LoaderType.ZONE_GET
                    || loaderType == LoaderType.LOGOUT) {
                httpWorker = new HttpWorker(url, HttpWorker.HttpMethod.GET);
            } else if (loaderType == LoaderType.ZONE_DELETE) {
                httpWorker = new HttpWorker(url, HttpWorker.HttpMethod.DELETE);
            }
        }
        return httpWorker;
    }

    /**
     * Subclasses run the worker's request and turn the reply into D; HttpException and
     * ConnectionException are handled by loadInBackground.
     */
    protected abstract D handleHttpRequest(HttpWorker httpWorker) throws MoException.HttpException,
            MoException.ConnectionException;

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     * Returns null if the network is unavailable.
     * On a 401 response the user is logged in again and the request is retried.
     */
    @Override
    public D loadInBackground() {
        // When there is no network, the error is stored and null is returned without showing a
        // dialog.
        if (!ApacheClient.isNetworkAvailable()) {
            String message = App.context.getString(R.string.errc_disabled_msg);
            exception = new MoException.ConnectionException(message);
            return null;
        } else {
            // Fragment operations must run on the main thread, while this method runs on a
            // background thread, so dialog work is posted through this handler.
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FrDialogProgress fr = FrDialogProgress.newInstance(progressCallback, progressExtras);
                        // The loader id is used as the dialog's tag so the dismissal below can
                        // find the dialog again. An IllegalStateException, for example when the
                        // activity state is already saved, only skips the dialog.
                        fr.show(fragmentManager, String.valueOf(getId()));
                    } catch (IllegalStateException exc) {
                        Log.e(tag, "loadInBackground() | IllegalStateException: " + exc);
                        exc.printStackTrace();
                    }
                }
            });

            // Registration blocks, which this background thread can allow; it runs only when no
            // registration id is stored yet.
            if (loaderType == LoaderType.LOGIN && Helper.getGcmRegistrationId().length() == 0) {
                subscribeToGoogleCloudMessaging(uiHandler);
            }

            try {
                resultObject = handleHttpRequest(httpWorker);
            } catch (MoException.HttpException exc) {
                // The re-login runs once per load and never for LOGIN itself, so a rejected login
                // is not retried again and again. The login reply is ignored, and any failure of
                // the login or of the retry is stored.
                if (exc.getHttpCode() == 401 && loaderType != LoaderType.LOGIN) {
                    try {
                        if (Helper.getGcmRegistrationId().length() == 0) {
                            subscribeToGoogleCloudMessaging(uiHandler);
                        }
                        // The body is built from the stored credentials.
                        String jsonBody = FrLogin.getLoginRequestJsonBody(Helper.getUsername(), Helper.getPassword());
                        HttpWorker loginWorker = new HttpWorker(HttpWorker.URL_LOGIN, jsonBody, HttpWorker.HttpMethod.POST);
                        loginWorker.performHttpRequest();
                        // A new worker is needed because performHttpRequest() aborts its request
                        // when it finishes. It replaces the old one, so cancelLoading() aborts it.
                        httpWorker = createHttpWorker(loaderType, args);
                        resultObject = handleHttpRequest(httpWorker);
                    } catch (MoException.HttpException exc1) {
                        Log.e(tag, "loadInBackground() | HttpException.e1: " + exc1);
                        exception = exc1;
                    } catch (MoException.ConnectionException exc1) {
                        Log.e(tag, "loadInBackground() | ConnectionException.e1: " + exc1);
                        exception = exc1;
                    } catch (MoException.FatalException exc1) {
                        Log.e(tag, "loadInBackground() | FatalException.e1: " + exc1);
                        exception = exc1;
                    }
                } else {
                    // HTTP errors other than 401 are stored as they are.
                    exception = exc;
                }
            } catch (MoException.ConnectionException exc) {
                Log.e(tag, "loadInBackground() | ConnectionException.e: " + exc);
                exception = exc;
            } catch (MoException.FatalException exc) {
                Log.e(tag, "loadInBackground() | FatalException.e: " + exc);
                exception = exc;
            } finally {
                // Runs on success and on failure alike. It goes through the same main-thread
                // handler after the show runnable, so it runs after that runnable.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The show() above only committed its transaction; run it first so that
                        // a quick response still finds the dialog. A destroyed manager can't.
                        if (!fragmentManager.isDestroyed()) {
                            fragmentManager.executePendingTransactions();
                        }
                        FrDialogProgress f = (FrDialogProgress) fragmentManager
                                .findFragmentByTag(String.valueOf(getId()));
                        if (f != null) {
                            f.dismissAllowingStateLoss();
                        }
                    }
                });
            }
        }
        // This returns the field, so after a failed reload it still holds the previous result, or
        // null if no load has succeeded.
        return resultObject;
    }

    @Override
    public void deliverResult(final D resultObject) {
        super.deliverResult(resultObject);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // After a failure, null is delivered so the caller can check getException. With no result
        // yet, a load is forced only when the worker is not already running one.
        if (isLaunchRequired && !isLoadingCancelled) {
            if (exception != null) {
                deliverResult(null);
            } else if (resultObject != null) {
                deliverResult(resultObject);
            } else if (!httpWorker.isLoadingInProgress()) {
                forceLoad();
            }
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();
    }

    /**
     * Callers read this after receiving a null result to find out why the load failed.
     */
    public final Exception getException() {
        return exception;
    }

    /**
     * Aborts the running request and cancels the load.
     */
    public final void cancelLoading() {
        // Aborts the HTTP request first, since cancelLoad alone would leave a blocked execute
        // running.
        httpWorker.cancelDataLoading();
        isLoadingCancelled = true;
        cancelLoad();
    }

    /**
     * Registers with Google Cloud Messaging and stores the id through Helper. On an IOException a
     * toast with the error message is posted to the main thread, because a Toast needs a thread
     * with a looper.
     */
    private void subscribeToGoogleCloudMessaging(final Handler uiHandler) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.context);
            String regId = gcm.register(SENDER_ID);
            Helper.setGcmRegistrationId(regId);
        } catch (final IOException exc) {
            Log.e(tag, "subscribeToGoogleCloudMessaging() " + "IOException: " + exc.getMessage());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            App.context,
                            new StringBuilder(App.context.getResources().getString(R.string.err_gcmabsent))
                                    .append(exc.getMessage()).toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
