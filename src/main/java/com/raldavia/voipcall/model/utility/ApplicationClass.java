package com.raldavia.voipcall.model.utility;

import android.app.Application;

/**
 * The application object. It starts the Wi-Fi listener and keeps whether a SIP call is
 * established, so InCallView knows when leaving it should show the call notification.
 */
public class ApplicationClass extends Application {

    private boolean mIsCallEstablished = false;

    @Override
    public void onCreate() {
        super.onCreate();
        WiFiListener.getInstance(this).initializeWiFiListener();
    }

    public void setCallEstablished(boolean isCallEstablished) {
        mIsCallEstablished = isCallEstablished;
    }

    public void callEnded() {
        mIsCallEstablished = false;
    }

    public boolean isShowInCallView() {
        return mIsCallEstablished;
    }
}
