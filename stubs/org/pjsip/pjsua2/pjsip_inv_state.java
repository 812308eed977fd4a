/*
 * Stand-in for the PJSIP invite session states of org.pjsip.pjsua2, which no registry serves;
 * the SIP replacement in net.gotev.sipservice reports them.
 */
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_CALLING(1),
    PJSIP_INV_STATE_INCOMING(2),
    PJSIP_INV_STATE_EARLY(3),
    PJSIP_INV_STATE_CONNECTING(4),
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    private final int mValue;

    pjsip_inv_state(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }
}
