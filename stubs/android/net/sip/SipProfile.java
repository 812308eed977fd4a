/*
 * Stand-in for android.net.sip, which SDK 35 no longer has: it behaves as a device without the
 * SIP API. SipManager.newInstance returns null, so the app runs its PjSIP path and never reaches
 * the members below; those that declare SipException throw it.
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private final String mUserName;
    private final String mDomain;

    private SipProfile(String userName, String domain) {
        mUserName = userName;
        mDomain = domain;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSipDomain() {
        return mDomain;
    }

    public String getUriString() {
        return "sip:" + mUserName + "@" + mDomain;
    }

    public static class Builder {
        private final String mUserName;
        private final String mDomain;

        public Builder(String userName, String domain) throws ParseException {
            mUserName = userName;
            mDomain = domain;
        }

        public Builder setPassword(String password) {
            return this;
        }

        public SipProfile build() {
            return new SipProfile(mUserName, mDomain);
        }
    }
}
