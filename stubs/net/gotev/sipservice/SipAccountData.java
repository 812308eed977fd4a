/*
 * Part of the working replacement of net.gotev.sipservice (see SipService).
 */
package net.gotev.sipservice;

/**
 * A SIP account: user name, password and the host that is its registrar.
 */
public class SipAccountData {
    private String host;
    private String username;
    private String password;

    public SipAccountData setHost(String host) {
        this.host = host;
        return this;
    }

    public SipAccountData setUsername(String username) {
        this.username = username;
        return this;
    }

    public SipAccountData setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIdUri() {
        return "sip:" + username + "@" + host;
    }
}
