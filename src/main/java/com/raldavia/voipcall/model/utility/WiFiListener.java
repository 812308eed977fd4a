/*
 * Watches Wi-Fi signal strength and connectivity broadcasts, and decides by an HTTP probe whether
 * the connected network has an Explorer on it. initializeWiFiListener gets the WifiManager, starts
 * a scan, creates the WifiReceiver and registers it for RSSI and connectivity changes. The
 * receiver stores each new RSSI. On a connectivity change while Wi-Fi is up, it runs
 * TestPresenceOfExplorer in the background. The probe's result reaches setIsOnExplorerNetwork on
 * the main thread, which updates mIsOnExplorerNetwork and notifies the one registered
 * WifiListenerInterface; after each broadcast the receiver also pushes a 0..3 level, or -1 without
 * Wi-Fi, derived from the stored RSSI.
 */
package com.raldavia.voipcall.model.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldavia.voipcall.model.webview.WebViewManager;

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

public class WiFiListener {

    private static final String TAG = WiFiListener.class.getSimpleName();
    private static WiFiListener mWiFiListener;
    private WifiManager mWifiManager;
    private IntentFilter mWifiStatusIntentFilter;
    private Context mContext;
    /**
     * At most one listener is held: setting a new one replaces the previous one, and null stops
     * all callbacks.
     */
    private WifiListenerInterface mWifiListenerInterface;
    /**
     * Created in initializeWiFiListener and null until then, so registerReceiver and
     * unRegisterReceiver depend on that call.
     */
    private WifiReceiver mWifiReceiver;

    // The signal strength of the connected network
    private int mRSSI = -1;
    // Do we have an Explorer on the other side of the Wi-Fi connection?
    private boolean mIsOnExplorerNetwork = false;

    private WiFiListener() {
    }

    private WiFiListener(Context context) {
        this.mContext = context;
    }

    /**
     * Lazy singleton: the instance keeps the context passed on the first call, and contexts passed
     * on later calls are ignored.
     */
    public static WiFiListener getInstance(Context context) {
        if (mWiFiListener == null) {
            mWiFiListener = new WiFiListener(context);
        }

        return mWiFiListener;
    }

    /**
     * onNewConnectedNetwork and showSignalStrength come from onPostExecute and onReceive, both on
     * the main thread, or from whichever thread calls setWifiListener.
     */
    public interface WifiListenerInterface {
        public void onNewConnectedNetwork(boolean isExplorerNetwork);
        public void showSignalStrength(int level);
    }

    /**
     * Builds a fresh filter on each call and registers mWifiReceiver for both actions, so it
     * expects initializeWiFiListener to have created the receiver.
     */
    public void registerReceiver() {
        mWifiStatusIntentFilter = new IntentFilter();
        mWifiStatusIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mWifiStatusIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mWifiReceiver, mWifiStatusIntentFilter);

    }

    public void unRegisterReceiver() {
        // The null check covers a call made before initializeWiFiListener has created the
        // receiver.
        if (mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
        }
    }

    public void initializeWiFiListener() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // As WiFiReceiver is responsible for receiving the Wi-Fi status like
        // WifiManager.RSSI_CHANGED_ACTION, first of all start initiate an active scanning on available SSIDs.
        mWifiManager.startScan();

        mWifiReceiver = new WifiReceiver();

        registerReceiver();
    }

    public boolean isOnExplorerNetwork() {
        return mIsOnExplorerNetwork;
    }

    /**
     * Pushes the current level and Explorer state at once, so a new listener does not have to wait
     * for the next broadcast.
     */
    public void setWifiListener(WifiListenerInterface wifiListenerInterface) {
        this.mWifiListenerInterface = wifiListenerInterface;
        updateSignalStrength();
        if (mWifiListenerInterface != null) {
            mWifiListenerInterface.onNewConnectedNetwork(mIsOnExplorerNetwork);
        }
    }

    private void updateSignalStrength() {
        if (mWifiListenerInterface != null) {
            mWifiListenerInterface.showSignalStrength(getWifiSignalStrength());
        }
    }

    /** Returns the Wi-Fi signal strength that has to be connected for receiving the signal strength
     * (3 = good, 2 = medium, 1 = low, 0 = negligible, -1 = no signal)
     * @return -1 ..3
     */
    private int getWifiSignalStrength() {
        // Stays -1 whenever Wi-Fi is not connected, whatever RSSI was last stored.
        int signalStrength = -1;
        if (Utility.isWifiConnected(mContext)) {
            // Before any RSSI broadcast, mRSSI still holds its start value of -1; in the pre-ICS
            // branch that is >= -55 and so maps to 3.
            signalStrength = calculateSignalLevel(mRSSI);
        }
        return signalStrength;
    }

    /** Returns a signal strength number between 0 and 3 (inclusive) where 0 is bad and 3 is good.
     * @param rssi is the signal strength in dBm
     * @return the signal strength
     */
    @SuppressLint("NewApi")
    private int calculateSignalLevel(int rssi) {
        int level;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The platform maps the dBm value onto 4 levels, 0 to 3.
            level = WifiManager.calculateSignalLevel(rssi, 4);
        } else {
            if (rssi <= -100) {
                level = 0;
            } else if (rssi >= -55) {
                level = 3;
            } else {
                // Before ICS: map -100..-55 dBm linearly to 0..3
                float inMin = -100, inMax = -55, outMin = 0, outMax = 3;
                // For example, -70 dBm gives 30 * 3 / 45 = 2.0, so 2; -85 gives 1.0, so 1; -56
                // gives 2.93, which truncates to 2. Only -55 and above reach 3.
                level = (int)(((rssi - inMin) * (outMax - outMin) / (inMax - inMin)));
            }
        }
        return level;
    }

    /**
     * Background probe whose Boolean result reaches setIsOnExplorerNetwork on the main thread.
     * Each connectivity broadcast starts a new probe, so the flag ends up holding whichever probe
     * finished last.
     */
    private class TestPresenceOfExplorer extends AsyncTask<Void, Void, Boolean> {

        private final String TASK_TAG = TestPresenceOfExplorer.class.getSimpleName();


        @Override
        protected Boolean doInBackground(Void... params) {
            // A URL that could not be built counts as no Explorer.
            URL url = getTestURL();
            if (url == null) {
                return false;
            }
            return sendRequest(url);
        }

        @Override
        protected void onPostExecute(Boolean isExplorerFound) {
            setIsOnExplorerNetwork(isExplorerFound);
        }

        private URL getTestURL() {
            // The host is read from the default preferences under "domainPref" on each probe, so a
            // changed preference takes effect at the next connectivity change.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            String host = sp.getString("domainPref", null);

            URL url = null;
            if (host == null || host.equals("")) {
                Log.d(TASK_TAG, "getTestURL() Empty host, setting to default.");
                host = "192.168.0.1";
            }

            try {
                url = new URL("http", host, 80, "/about");
            } catch (MalformedURLException e) {
                Log.e(TASK_TAG, "getTestURL() " + e.getLocalizedMessage());
            }
            return url;
        }

        /**
         * Returns true only for a 200 reply whose Content-Type is exactly "application/json" and
         * whose body parses as JSON holding title, info_sw_ver and info_sw_buildnr. A value such
         * as "application/json; charset=utf-8" fails the equals check, and getString throws
         * JSONException for a missing key. Every other outcome, including IO errors, returns
         * false.
         */
        private Boolean sendRequest(URL url) {

            HttpClient client = new DefaultHttpClient();

            HttpResponse httpResponse;

            int statusCode;
            try {
                Log.d(TASK_TAG, "sendRequest() ULR=" + url.toExternalForm());
                HttpGet httpGet = new HttpGet(url.toExternalForm());
                httpResponse = client.execute(httpGet);
                statusCode = httpResponse.getStatusLine().getStatusCode();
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
                                // The three values are read only to log them; finding all three
                                // keys is what marks an Explorer.
                                Log.d(TASK_TAG, "sendRequest() Got OK, Content-Type=" + jsonContentType + ", title=" + title + ", version=" + version + ", build=" + buildNumber + " (Found an Explorer).");
                                return true;
                            } catch (JSONException e) {
                                Log.d(TASK_TAG, "sendRequest() Got OK and Content-Type=" + jsonContentType + ", but JSONException " + e.getLocalizedMessage() + " (Explorer not found).");
                            }
                        } else {
                            Log.d(TASK_TAG, "sendRequest() Got OK, but Content-Type is " + header.getValue() + " not image/png (Explorer not found).");
                        }
                    } else {
                        Log.d(TASK_TAG, "sendRequest() Got OK, but no Content-Type header (Explorer not found).");
                    }
                } else {
                    String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
                    Log.d(TASK_TAG, "sendRequest() Got Not-OK, ReasonPhrase=" + reasonPhrase + " (Explorer not found).");
                }

            } catch (ClientProtocolException e) {
                Log.d(TASK_TAG, "sendRequest() " + e.getLocalizedMessage());
                } catch (IOException e) {
                Log.d(TASK_TAG, "sendRequest() " + e.getLocalizedMessage());
            } finally {
                // Each probe makes its own client, so its connection manager is shut down here on
                // every path, success or failure.
                client.getConnectionManager().shutdown();
            }

            return false;
        }
    }

    /**
     * Web views are cleared only on a change from true to false, while the listener is told on
     * every call, even when the flag stays the same.
     */
    private void setIsOnExplorerNetwork(boolean isExplorerNetwork) {
        if (!isExplorerNetwork && true == mIsOnExplorerNetwork) {
            // Left the Explorer network: clear the web views
            WebViewManager.getInstance(mContext).clearAllViews();
        }
        this.mIsOnExplorerNetwork = isExplorerNetwork;
        if (mWifiListenerInterface != null) {
            mWifiListenerInterface.onNewConnectedNetwork(mIsOnExplorerNetwork);
        }
    }

    class WifiReceiver extends BroadcastReceiver {

        private final String RECEIVER_TAG = WifiReceiver.class.getSimpleName();

        // Called when the signal strength or the connectivity changes
        @Override
        public void onReceive(Context c, Intent intent) {
            if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
                // RSSI broadcasts only store the value; a missing extra yields -1.
                mRSSI = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Every connectivity broadcast while on Wi-Fi starts a fresh probe, whose result
                // updates mIsOnExplorerNetwork; losing Wi-Fi clears it.
                if(Utility.isWifiConnected(mContext)) {
                    // The probe runs off the main thread; until it finishes, mIsOnExplorerNetwork
                    // keeps its previous value.
                    new TestPresenceOfExplorer().execute();
                } else {
                    // Wi-Fi is disconnected, so we are not on an Explorer network: the flag is
                    // cleared, the web views too when it was set, and the interface is told.
                    Log.d(RECEIVER_TAG, "onReceive() inform interface about connection lost.");
                    setIsOnExplorerNetwork(false);
                }
            }
            // Runs after both actions, so the listener sees the new RSSI or the new connection
            // state, for example -1 once Wi-Fi drops.
            updateSignalStrength();
        }
    }
}
