/*
 * Builds one Apache HttpClient request per instance from a base URL plus a relative path, runs it
 * through the client from ApacheClient, and returns the whole reply body as a string, unzipping it
 * when the reply is gzip-encoded. A constructor picks the request type and headers,
 * performHttpRequest executes it and reads the body, and cancelDataLoading aborts it.
 * cancelDataLoading also runs at the end of every performHttpRequest, so the request is aborted
 * once it has been read. Network failures become MoException.ConnectionException with a localized
 * message, other I/O errors become FatalException, and any status other than 200 becomes
 * HttpException.
 */
package com.dradarel.guard2me.core;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.model.MoException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;

/**
 * Http Client base worker handles get, post, put and delete req, and takes response
 *
 */
public class HttpWorker {

    /**
     * newMethod matches names case-insensitively, so "post" gives POST, while any other name, such
     * as "PATCH", gives null.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE;

        public static HttpMethod newMethod(String method) {
            if (method.equalsIgnoreCase("GET"))
                return GET;
            if (method.equalsIgnoreCase("POST"))
                return POST;
            if (method.equalsIgnoreCase("PUT"))
                return PUT;
            if (method.equalsIgnoreCase("DELETE"))
                return DELETE;
            return null;
        }
    }

    /**
     * Set true when performHttpRequest starts and false by cancelDataLoading;
     * HttpLoader.onStartLoading reads it so it does not force a second load while one is running.
     */
    private boolean loadingInProgress;

    /**
     * The single request built by a constructor; it stays null when the given method matches none
     * of the constructor's branches.
     */
    private HttpUriRequest requestToExecute;

    /**
     * Taken from the system property guard2me.baseUrl when it is set. The relative paths below are
     * appended with no separator, so this value must end with "/" and the paths must not start
     * with one.
     */
    private final String baseUrl = System.getProperty("guard2me.baseUrl", "https://tracker-service.example/rest/");

    public static final String URL_LOGIN = "track/login";

    public static final String URL_LOGOUT = "track/logout";

    public static final String URL_DEVICE_LIST = "track/devices";

    public static final String URL_LOCATIONLIST_LIVE = "track/livetracking";

    public static final String URL_LOCATIONLIST_PAST = "track/pasttracking";

    public static final String URL_LOCATION_INFO = "track/trackingrecordex";

    public static final String URL_ALERT_LIST = "overview/lastalertsin30days";

    public static final String URL_PREFERENCES = "watchiemanager/mainsettings";

    public static final String URL_ZONE = "watchiemanager/safezone";

    public static final String URL_ZONE_LIST = "overview/geofence";

    public static final String URL_FLEET_LIST = "track/fleets";

    /**
     * Builds a request with no body; every method gets the same two headers.
     */
    public HttpWorker(String url, HttpMethod method) {
        String currentUrl = baseUrl + url;

        if (method == HttpMethod.GET) {
            HttpGet httpGet = new HttpGet(currentUrl);
            httpGet.addHeader("Content-Type", "charset=utf-8");
            // Asks the server to compress the reply; performHttpRequest unzips only when the
            // reply's Content-Encoding says gzip.
            httpGet.addHeader("Accept-Encoding", "gzip");
            requestToExecute = httpGet;

        } else if (method == HttpMethod.POST) {
            HttpPost httpPost = new HttpPost(currentUrl);
            httpPost.addHeader("Content-Type", "charset=utf-8");
            httpPost.addHeader("Accept-Encoding", "gzip");
            requestToExecute = httpPost;

        } else if (method == HttpMethod.PUT) {
            HttpPut httpPut = new HttpPut(currentUrl);
            httpPut.addHeader("Content-Type", "charset=utf-8");
            httpPut.addHeader("Accept-Encoding", "gzip");
            requestToExecute = httpPut;

        } else if (method == HttpMethod.DELETE) {
            HttpDelete httpDelete = new HttpDelete(currentUrl);
            httpDelete.addHeader("Content-Type", "charset=utf-8");
            httpDelete.addHeader("Accept-Encoding", "gzip");
            requestToExecute = httpDelete;
        }
    }

    /**
     * Only POST and PUT get a request here; the body is encoded as UTF-8 and sent as JSON.
     */
    public HttpWorker(String url, String jsonRequestString,
                         HttpMethod method) {
        String currentUrl = baseUrl + url;

        try {
            if (method == HttpMethod.POST) {
                HttpPost httpPost = new HttpPost(currentUrl);
                StringEntity entity = new StringEntity(jsonRequestString,
                        "UTF-8");
                httpPost.setEntity(entity);
                httpPost.addHeader("Content-Type",
                        "application/json; charset=utf-8");
                httpPost.addHeader("Accept-Encoding", "gzip");
                requestToExecute = httpPost;

            } else if (method == HttpMethod.PUT) {
                HttpPut httpPut = new HttpPut(currentUrl);
                StringEntity entity = new StringEntity(jsonRequestString,
                        "UTF-8");
                httpPut.setEntity(entity);
                httpPut.addHeader("Content-Type",
                        "application/json; charset=utf-8");
                httpPut.addHeader("Accept-Encoding", "gzip");
                requestToExecute = httpPut;
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so StringEntity is not expected to throw
            // here.
            e.printStackTrace();
        }
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    /**
     * Clears the loading flag and aborts on a new thread, so the caller is not blocked. An execute
     * still running on another thread then typically ends with an IOException, which
     * performHttpRequest turns into FatalException.
     */
    public void cancelDataLoading() {
        if (requestToExecute != null) {
            loadingInProgress = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestToExecute.abort();
                }
            }).start();
        }
    }

    /**
     * Runs the request built by the constructor, reads the whole body, and checks the status last;
     * on any path the finally block releases the entity and streams and calls cancelDataLoading.
     */
    public String performHttpRequest() throws MoException.HttpException,
            MoException.ConnectionException {
        loadingInProgress = true;
        String resultString = null;

        InputStream inputStream = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        HttpEntity entity = null;
        int statusCode = 0;

        try {
            HttpClient client = ApacheClient.getClient();
            HttpResponse response = client.execute(requestToExecute);
            StatusLine line = response.getStatusLine();
            statusCode = line.getStatusCode();
            entity = response.getEntity();
            // Only a body marked as gzip is unzipped, and a reply with no entity (e.g. 204) reads
            // as empty, so a plain error still reaches the status check below.
            inputStream = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
            Header encoding = entity != null ? entity.getContentEncoding() : null;
            if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            // No charset is given, so the body is decoded with the platform default charset.
            isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String chunk = null;
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            while ((chunk = reader.readLine()) != null) {
                sb.append(chunk);
            }
            resultString = sb.toString();
        } catch (ConnectionPoolTimeoutException exc) {
            throw new MoException.ConnectionException(App.context.getString(R.string.errc_timeout));
        } catch (ConnectTimeoutException exc) {
            throw new MoException.ConnectionException(App.context.getString(R.string.errc_timeout));
        } catch (HttpHostConnectException exc) {
            throw new MoException.ConnectionException(App.context.getString(R.string.errc_unavailable));
        } catch (UnknownHostException exc) {
            throw new MoException.ConnectionException(App.context.getString(R.string.errc_unavailable));
        } catch (IOException exc) {
            // FatalException is not declared in the throws clause, so it must be unchecked; it
            // also covers gzip format errors and aborted requests.
            throw new MoException.FatalException(exc);
        } finally {
            try {
                if (entity != null) {
                    // consumeContent reads out what is left of the entity so its connection can go
                    // back to the client's pool.
                    entity.consumeContent();
                }
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // Clears loadingInProgress even when the request failed.
                cancelDataLoading();
            } catch (IOException e) {
                // A failure while closing throws from the finally block and replaces any exception
                // already thrown by the try block.
                throw new MoException.FatalException(e);
            }
        }
        // The status is checked only after a successful read. A 404 with a body therefore
        // reaches the caller as HttpException(404, body).
        if (statusCode != 200) {
            // Only 200 counts as success, so a 201 or 204 also becomes an HttpException carrying
            // the body read above.
            throw new MoException.HttpException(statusCode, resultString);
        }
        return resultString;
    }

}
