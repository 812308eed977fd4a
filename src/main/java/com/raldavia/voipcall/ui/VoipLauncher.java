/*
 * Splash screen that shows the app version, restores cached registration when SIP phone permission
 * is granted, resets the last active screen and sets up logging. After a three-second wait on a
 * background thread, it opens MenuScreen and finishes itself. onPause finishes the activity while
 * that thread is still waiting, so the thread sees isFinishing and skips navigation.
 */
package com.raldavia.voipcall.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.PermissionsUtil;

public class VoipLauncher extends Activity {
	
	private static final String TAG = "VoipLauncher";
    private static int SPLASH_TIME_OUT = 3000;
    private Thread mSplashThread;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_launcher);
		
		final TextView versionView = (TextView) findViewById(R.id.app_version);

		// A failure in any step skips the steps after it. The version fallback covers only a
		// failed package lookup; other exceptions are swallowed so the splash still continues.
		try {
			versionView.setText("Version - " + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName);

			if (PermissionsUtil.isSipPhonePermissionGranted(this)) {
				RegistrationManager.getInstance(this).registerFromCache();
			}

			HistoryManager.getInstance(this).clearLastActiveScreen();
			Logger.initialize(HistoryManager.getInstance(this).isLoggerEnable());
		} catch (PackageManager.NameNotFoundException e) {
			// This fallback text is used when the app's own package info can't be looked up.
			versionView.setText("Version - 1.08");
		} catch (Exception e) {
			/* Nothing to do, just ignore it */
		}

		mSplashThread =  new Thread() {
            @Override
            public void run() {
                try {
                    synchronized(this) {
                        // The thread waits on its own object for SPLASH_TIME_OUT ms (3000) unless
                        // it is interrupted.
                        wait(SPLASH_TIME_OUT);
                    }
                }
                catch(InterruptedException ex) { 
                	return;
                }
                finally {
                    if(!VoipLauncher.this.isFinishing())
                        startProcessing();
                }
            }
        };
        mSplashThread.start();

	}

	private void startProcessing() {
		Intent intentDialer = new Intent(VoipLauncher.this, MenuScreen.class);
		startActivity(intentDialer);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Touches are consumed while the splash screen is shown
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// TIMED_WAITING means the splash wait is still under way. Finishing now makes the thread's
		// isFinishing check skip navigation, so leaving the splash early doesn't later open the
		// menu.
		if(this.mSplashThread.getState() == Thread.State.TIMED_WAITING)
            finish();
	}

	
}
