/*
 * Opens a PDF manual for a device reached over HTTP, and downloads it again only when the device
 * reports a version that differs from the stored one. openManual records the requested Uri and
 * starts GetTerminalVersion, which fetches /about from that Uri's host and hands
 * "title_version_build" to onTerminalVersion on the main thread. A matching stored version opens
 * the stored file through launchManualView. Otherwise startDownloadTask queues a DownloadManager
 * request, and the receiver registered in getInstance calls onDownloadComplete, which stores the
 * version and local Uri in the default shared preferences and opens the viewer. mUriToBeOpened,
 * mPendingVersion and mPendingDownloadId carry one request through this chain.
 */
package com.raldavia.voipcall.model.webview;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.raldavia.voipcall.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualManager {

    private static final String TAG = ManualManager.class.getSimpleName();

    // No download in progress
    private static final long NO_PENDING_DOWNLOAD = -1L;

    // Just an invalid download identifier that can be used in initialization
    private static final long BAD_DOWNLOAD_ID = -2L;

    /**
     * The preference keys are prefixed with the class's canonical name, which keeps them apart
     * from other keys in the default shared preferences.
     */
    private static final String STORED_MANUAL_URI = ManualManager.class.getCanonicalName() + ".STORED_MANUAL_URI";
    private static final String STORED_MANUAL_VERSION = ManualManager.class.getCanonicalName() + ".STORED_MANUAL_VERSION";

    private static ManualManager mManualManagerInstance = null;
    private Context mContext = null;
    /**
     * Uri of the last openManual request: its host is queried for the version, its scheme, host
     * and path are downloaded, and its fragment is added to the viewer Uri. It is cleared only
     * after a successful download.
     */
    private Uri mUriToBeOpened = null;

    /**
     * Id returned by DownloadManager.enqueue. Any value other than NO_PENDING_DOWNLOAD blocks a
     * new download until onDownloadComplete resets it.
     */
    private long mPendingDownloadId = NO_PENDING_DOWNLOAD;
    /**
     * Version reported by the device, held while its download runs and written to preferences
     * together with the file Uri once the download succeeds.
     */
    private String mPendingVersion = null;

    /**
     * Private constructor for the singleton pattern.
     */
    private ManualManager() { }

    /**
     * Private constructor for the singleton pattern.
     * @param context
     */
    private ManualManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the instance and registers its download receiver, so the
     * receiver is registered once; that call's context is kept and later ones are ignored.
     */
    public static ManualManager getInstance(Context context) {
        if (null == mManualManagerInstance) {
            mManualManagerInstance = new ManualManager(context);
            mManualManagerInstance.registerBroadcastReceiver();
        }
        return mManualManagerInstance;
    }

    /**
     * Open a manual.
     * @param urlString might have a '#' and fragment id in the end
     */
    public void openManual(String urlString) {

        try {
            // Uri.parse throws NullPointerException on null, in which case the previously
            // requested Uri, if any, is kept.
            mUriToBeOpened = Uri.parse(urlString);
        } catch (NullPointerException e) {
            Log.e(TAG, "openManual(" + urlString + ") " + e.getLocalizedMessage());
        }

        Toast.makeText(mContext, mContext.getString(R.string.loading_manual_description), Toast.LENGTH_SHORT).show();

        // Returns at once; the manual opens later from onTerminalVersion or onDownloadComplete.
        requestTerminalVersion();
    }

    /**
     * The terminal version comes back in onTerminalVersion(); without a Uri no host is asked,
     * which opens the stored manual.
     */
    private void requestTerminalVersion() {
        if (null == mUriToBeOpened) {
            // With no argument, doInBackground returns null, and onTerminalVersion then opens
            // whatever manual is stored.
            new GetTerminalVersion().execute();
        } else {
            new GetTerminalVersion().execute(mUriToBeOpened.getHost());
        }
    }

    /**
     * Get terminal version.
     */
    private class GetTerminalVersion extends AsyncTask<String, Void, String> {

        private final String VERSION_TASK_TAG = GetTerminalVersion.class.getSimpleName();
        /**
         * Used when the requested Uri has no host or an empty one.
         */
        private final String DEFAULT_HOST = "192.168.0.1";

        @Override
        protected String doInBackground(String... uri) {
            // An empty argument array yields null, which onTerminalVersion treats as an unknown
            // version.
            if (uri == null || uri.length <= 0) {
                return null;
            }
            // Only the first argument is used as the host.
            return sendRequest(getURL(uri[0]));
        }

        @Override
        protected void onPostExecute(String version) {
            // Runs on the main thread, where the download receiver's callbacks run too, so the
            // fields of this chain are changed from one thread.
            onTerminalVersion(version);
        }

        private URL getURL(String host) {

            if (host == null || host.equals("")) {
                Log.d(VERSION_TASK_TAG, "getTestURL() Empty host, setting to default (" + DEFAULT_HOST + ").");
                host = DEFAULT_HOST;
            }

            URL url = null;
            try {
                url = new URL("http", host, 80, "/about");
            } catch (MalformedURLException e) {
                Log.e(VERSION_TASK_TAG, "getURL() " + e.getLocalizedMessage());
            }
            return url;
        }

        /**
         * Returns "title_version_buildnr" only for a 200 reply whose Content-Type equals
         * "application/json" exactly and whose JSON body has title, info_sw_ver and
         * info_sw_buildnr. A missing key makes getString throw JSONException. Any other outcome,
         * including IO errors, gives null.
         */
        private String sendRequest(URL url) {

            HttpClient client = new DefaultHttpClient();

            HttpResponse httpResponse;

            try {
                Log.d(VERSION_TASK_TAG, "sendRequest() ULR=" + url.toExternalForm());
                HttpGet httpGet = new HttpGet(url.toExternalForm());
                httpResponse = client.execute(httpGet);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {

                    Header header = httpResponse.getFirstHeader("Content-Type");
                    if (header != null) {
                        final String jsonContentType = "application/json";
                        if (jsonContentType.equals(header.getValue())) {
                            String result = EntityUtils.toString(httpResponse.getEntity());
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String title = jsonObject.getString("title");
                                String version = jsonObject.getString("info_sw_ver");
                                String buildNumber = jsonObject.getString("info_sw_buildnr");
                                Log.d(VERSION_TASK_TAG, "sendRequest() Got OK, Content-Type=" + jsonContentType + ", title=" + title + ", version=" + version + ", build=" + buildNumber + " (Found an Explorer).");
                                // For example, title "X", version "1.2" and build "34" give
                                // "X_1.2_34", the string compared with the stored version and
                                // saved as it.
                                return title + "_" + version + "_" + buildNumber;
                            } catch (JSONException e) {
                                Log.d(VERSION_TASK_TAG, "sendRequest() Got OK and Content-Type=" + jsonContentType + ", but JSONException " + e.getLocalizedMessage() + " (Explorer not found).");
                            }
                        } else {
                            Log.d(VERSION_TASK_TAG, "sendRequest() Got OK, but Content-Type is " + header.getValue() + " not image/png (Explorer not found).");
                        }
                    } else {
                        Log.d(VERSION_TASK_TAG, "sendRequest() Got OK, but no Content-Type header (Explorer not found).");
                    }
                } else {
                    String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
                    Log.d(VERSION_TASK_TAG, "sendRequest() Got Not-OK, ReasonPhrase=" + reasonPhrase + " (Explorer not found).");
                }

            } catch (ClientProtocolException e) {
                Log.d(VERSION_TASK_TAG, "sendRequest() " + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d(VERSION_TASK_TAG, "sendRequest() " + e.getLocalizedMessage());
            } finally {
                // A new client is made per request, so its connection manager is shut down on
                // every path.
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * On version response.
     * @param version
     */
    private void onTerminalVersion(String version) {
        // If version == error or empty, launch whatever manual is in files if any
        if (null == version || version.equals("")) {
            Log.d(TAG, "onTerminalVersion() Empty version.");
            launchManualView();
            return;
        }

        // The comparison is an exact string match: a stored "X_1.2_34" against a reported
        // "X_1.2_35" starts a download, and the reported version waits in mPendingVersion until
        // that download completes.
        String storedVersion = getStoredVersion();
        if (null == storedVersion || storedVersion.equals("")) {
            // Nothing stored yet, so download a new manual
            mPendingVersion = version;
            Log.d(TAG, "onTerminalVersion() No stored version, start download.");
            startDownloadTask();
        } else if (storedVersion.equals(version)) {
            Log.d(TAG, "onTerminalVersion() Stored version equals found version.");
            launchManualView();
        } else {
            // Version differs, download a new manual
            mPendingVersion = version;
            Log.d(TAG, "onTerminalVersion() Wrong version, start download.");
            startDownloadTask();
        }
    }

    /**
     * Open saved manual from phone file storage in PDF file viewer.
     */
    private void launchManualView() {
        // A missing preference gives null here, and then nothing is opened beyond the warning.
        Uri storedManualUri = getStoredManualUri();
        if (null == storedManualUri) {
            Log.w(TAG, "launchManualView() storedManualUri is null!");
        } else {
            // Cut the file path out of the stored Uri and check that the file really exists there.
            String filenameFromUri = storedManualUri.toString().substring(storedManualUri.toString().indexOf(':')+2);
            File file = new File(filenameFromUri);
            if (!file.exists()) {
                Log.d(TAG, "launchManualView() Ups, manual file " + filenameFromUri + " is missing! Try download file again.");
                // With both keys removed, the next onTerminalVersion sees no stored version and
                // downloads. If the version request yields nothing instead, launchManualView finds
                // no stored Uri and only logs, so this path does not repeat.
                clearPreferences();
                requestTerminalVersion();
            } else {
                // The requested Uri's fragment, for example "#page=5", is carried onto the local
                // file Uri handed to the viewer.
                Uri.Builder uriBuilder = storedManualUri.buildUpon();
                if (null != mUriToBeOpened) {
                    String fragment = mUriToBeOpened.getFragment();
                    if (null != fragment) {
                        uriBuilder.fragment(fragment);
                    }
                }

                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uriBuilder.build(), "application/pdf");
                    // Required when mContext is not an Activity, because starting an activity from
                    // such a context needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles application/pdf; the user gets a toast
                    // instead.
                    Toast.makeText(mContext, mContext.getString(R.string.loading_manual_no_viewer), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts at most one download at a time, from the host of mUriToBeOpened, into a fixed file
     * name in the public Downloads folder.
     */
    private void startDownloadTask() {

        // A Uri without a host has no address to download from.
        if (null == mUriToBeOpened || null == mUriToBeOpened.getHost()) {
            Log.d(TAG, "startDownloadTask() mUri or its host is null -> No download.");
            Toast.makeText(mContext, mContext.getString(R.string.loading_manual_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // A previous download still running, or one whose completion was never matched, keeps the
        // id set and refuses this one.
        if (NO_PENDING_DOWNLOAD != mPendingDownloadId) {
            Log.d(TAG, "startDownloadTask() Download already in progress.");
            Toast.makeText(mContext, mContext.getString(R.string.loading_manual_error), Toast.LENGTH_SHORT).show();
            return;
        }

        String destinationFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/ExplorerManual.pdf";

        File file = new File(destinationFile);
        // The old file is deleted first so the new download can take the same fixed name.
        if (file.exists()) {
            Log.d(TAG, "startDownloadTask() Deleting existing manual file " + destinationFile + ".");
            file.delete();
        }

        // Build the download uri from scheme, host and path only, without query and fragment
        Uri remoteURI = Uri.parse(mUriToBeOpened.getScheme() + "://" + mUriToBeOpened.getHost() + mUriToBeOpened.getPath());

        final DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(remoteURI);
        // Limited to Wi-Fi, so the download waits while only other networks are available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setDescription(mContext.getString(R.string.loading_manual_description));
        request.setTitle(mContext.getString(R.string.loading_manual_title));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ExplorerManual.pdf");
        // This id is matched against ACTION_DOWNLOAD_COMPLETE broadcasts, so completions of
        // downloads started elsewhere are ignored.
        mPendingDownloadId = downloadManager.enqueue(request);
    }

    /**
     * Returns null when nothing is stored, which onTerminalVersion treats like an empty string.
     */
    private String getStoredVersion() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString(STORED_MANUAL_VERSION, null);
    }

    private Uri getStoredManualUri() {
        Uri uri = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uriString = sharedPreferences.getString(STORED_MANUAL_URI, null);
        try {
            // A missing key gives null here; the caught exception then leaves uri null, which
            // launchManualView treats as no stored manual.
            uri = Uri.parse(uriString);
        } catch (NullPointerException e) {
            Log.e(TAG, "getStoredUri(" + uriString + ") " + e.getLocalizedMessage());
        }
        return uri;
    }

    /**
     * Both keys are written in one synchronous commit, so version and file Uri are stored
     * together; uri must be non-null, which onDownloadComplete checks before calling.
     */
    private void setInPreferences(String version, Uri uri) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(STORED_MANUAL_VERSION, version);
        editor.putString(STORED_MANUAL_URI, uri.toString());
        editor.commit();
    }

    /**
     * Removes both keys together, so neither a version nor a Uri survives alone.
     */
    private void clearPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(STORED_MANUAL_VERSION);
        editor.remove(STORED_MANUAL_URI);
        editor.commit();
    }

    private void registerBroadcastReceiver() {

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // The fallback BAD_DOWNLOAD_ID differs from NO_PENDING_DOWNLOAD, so a
                    // broadcast without an id never matches, even while no download is pending.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, BAD_DOWNLOAD_ID);
                    Log.d(TAG, "onReceive() Download complete downloadId=" + downloadId + ".");
                    if (downloadId == mPendingDownloadId) {
                        onDownloadComplete();
                    }
                } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                    // A notification click only logs a match; nothing is opened here.
                    long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                    for (long id : ids) {
                        if (id == mPendingDownloadId) {
                            Log.d(TAG, "onReceive() Our download id=" + mPendingDownloadId + " was found.");
                        }
                    }
                }
            }
        };
        // One receiver instance is registered under two filters, one per action, so it gets both
        // broadcasts.
        mContext.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mContext.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void onDownloadComplete() {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The downloaded file's own URI: getUriForDownloadedFile gives a content:// URI on newer
        // platforms, which launchManualView cannot find as a file.
        Uri uri = null;
        // The row is looked up by the pending id; COLUMN_LOCAL_URI is read only when the row
        // exists and its status is successful, and otherwise uri stays null.
        Cursor download = downloadManager.query(new DownloadManager.Query().setFilterById(mPendingDownloadId));
        if (download.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL
                == download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            uri = Uri.parse(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        }
        // The cursor is closed before any further work, on both outcomes.
        download.close();
        // If no Uri comes back, the download failed; the pending id is cleared, so a later
        // startDownloadTask can try again.
        if (null == uri) {
            Log.w(TAG, "onDownloadComplete() Got download complete, but no Uri!");
            mPendingDownloadId = NO_PENDING_DOWNLOAD;
        } else {
            // Update version and uri to storage
            Log.d(TAG, "onDownloadComplete() mPendingVersion=" + mPendingVersion + ", manualUri=" + uri + ".");
            // This must come before launchManualView, which reads the file Uri back from
            // preferences.
            setInPreferences(mPendingVersion, uri);
            // Launch manual view
            launchManualView();
            // Clear pending download member variables
            mUriToBeOpened = null;
            // These resets run after launchManualView has copied the fragment from mUriToBeOpened.
            // With the pending id back at NO_PENDING_DOWNLOAD, a later request may start a new
            // download.
            mPendingVersion = null;
            mPendingDownloadId = NO_PENDING_DOWNLOAD;
        }
    }
}
