/*
 * Stand-in for the SIP status codes of org.pjsip.pjsua2, which no registry serves; the SIP
 * replacement in net.gotev.sipservice reports them.
 */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_DECLINE(603);

    private final int mValue;

    pjsip_status_code(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /** The constant of a status code; a code without one of its own maps to 500. */
    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        return PJSIP_SC_INTERNAL_SERVER_ERROR;
    }
}
