/*
 * Part of the working replacement of net.gotev.sipservice (see SipService).
 */
package net.gotev.sipservice;

import java.io.Serializable;

/**
 * An audio codec that the replacement offers in its SDP, with its priority: higher comes first,
 * 0 leaves it out.
 */
public class CodecPriority implements Serializable {
    public static final int PRIORITY_MAX = 254;
    public static final int PRIORITY_DISABLED = 0;

    private final int payloadType;
    private final String codecId;
    private final String codecName;
    private int priority;

    public CodecPriority(int payloadType, String codecId, String codecName, int priority) {
        this.payloadType = payloadType;
        this.codecId = codecId;
        this.codecName = codecName;
        this.priority = priority;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getCodecId() {
        return codecId;
    }

    public String getCodecName() {
        return codecName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
