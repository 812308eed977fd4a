/*
 * Working replacement of net.gotev.sipservice, the PjSIP service that the app drives, which no
 * registry serves. It does the SIP signalling for real over UDP through JAIN-SIP: REGISTER with
 * digest authentication, INVITE with an SDP offer, re-INVITE for hold, INFO for DTMF, CANCEL and
 * BYE, and answers the requests that reach it. No audio is sent or played: there is no audio
 * device, so the SDP names codecs and a port, and nothing streams.
 */
package net.gotev.sipservice;

import android.content.Context;
import android.content.Intent;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The SIP user agent behind SipServiceCommand. It reports through broadcasts that
 * BroadcastEventReceiver turns into its on* calls.
 */
public class SipService implements SipListener {

    static final String ACTION_REGISTRATION = "net.gotev.sipservice.REGISTRATION";
    static final String ACTION_INCOMING_CALL = "net.gotev.sipservice.INCOMING_CALL";
    static final String ACTION_CALL_STATE = "net.gotev.sipservice.CALL_STATE";
    static final String ACTION_CODEC_PRIORITIES = "net.gotev.sipservice.CODEC_PRIORITIES";
    static final String EXTRA_ACCOUNT_ID = "accountId";
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_CALL_STATE = "callState";
    static final String EXTRA_CONNECT_TIMESTAMP = "connectTimestamp";
    static final String EXTRA_HOLD = "hold";
    static final String EXTRA_MUTE = "mute";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_REMOTE_URI = "remoteUri";
    static final String EXTRA_CODECS = "codecs";

    /** The port of the registrar, on the account's host. */
    private static final int SIP_PORT = 5060;
    private static final int REGISTRATION_EXPIRES = 3600;

    private static SipService sInstance;

    private Context mContext;
    private SipStack mStack;
    private SipProvider mProvider;
    private AddressFactory mAddressFactory;
    private HeaderFactory mHeaderFactory;
    private MessageFactory mMessageFactory;
    private AuthenticationHelper mAuthHelper;
    private String mLocalIp;
    private int mLocalPort;
    private long mCSeq = 1;
    private int mLastCallId = 0;
    private final Map<String, SipAccountData> mAccounts = new HashMap<>();
    private final Map<String, String> mRegisterCallIds = new HashMap<>();
    private final Map<Integer, Call> mCalls = new LinkedHashMap<>();
    private ArrayList<CodecPriority> mCodecs = new ArrayList<>();

    /** One INVITE session. */
    private static class Call {
        int id;
        String accountId;
        String sipCallId;
        String toTag;
        boolean incoming;
        boolean hold;
        boolean mute;
        long connectTimestamp;
        pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        Dialog dialog;
        ClientTransaction inviteTransaction;
        ServerTransaction serverTransaction;
        Request invite;
    }

    private SipService() {
        // The codec list starts as these three fixed entries, and only setCodecPriorities changes
        // it; the library instead fills the list from the codecs that the PJSIP endpoint supports.
        mCodecs.add(new CodecPriority(0, "PCMU/8000/1", "G.711 u-law", 128));
        mCodecs.add(new CodecPriority(8, "PCMA/8000/1", "G.711 A-law", 127));
        mCodecs.add(new CodecPriority(9, "G722/16000/1", "G.722", 129));
    }

    /**
     * Unlike the library, whose SipService is an Android Service started through intents, this
     * stub is a single shared plain object that every call of get returns, with its context
     * replaced by the latest caller's application context.
     */
    static synchronized SipService get(Context context) {
        if (sInstance == null) {
            sInstance = new SipService();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    // ---------------------------------------------------------------- stack

    private void start(String host) throws Exception {
        if (mProvider != null) {
            return;
        }
        DatagramSocket probe = new DatagramSocket();
        // The registrar is always taken to listen on UDP port 5060 of the account's host, because
        // SipAccountData here holds only host, user name and password; the library's account data
        // also carries a port.
        probe.connect(InetAddress.getByName(host), SIP_PORT);
        mLocalIp = probe.getLocalAddress().getHostAddress();
        probe.close();
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(mLocalIp));
        mLocalPort = free.getLocalPort();
        free.close();

        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "sipservice-" + System.nanoTime());
        mStack = new SipStackImpl(properties);
        mAddressFactory = new AddressFactoryImpl();
        mHeaderFactory = new HeaderFactoryImpl();
        mMessageFactory = new MessageFactoryImpl();
        mProvider = mStack.createSipProvider(mStack.createListeningPoint(mLocalIp, mLocalPort, "udp"));
        mProvider.addSipListener(this);
        mAuthHelper = ((SipStackExt) mStack).getAuthenticationHelper((transaction, realm) -> {
            final SipAccountData account = mAccounts.get(accountOf(transaction.getRequest()));
            return account == null ? null : new UserCredentials() {
                public String getUserName() {
                    return account.getUsername();
                }

                public String getPassword() {
                    return account.getPassword();
                }

                public String getSipDomain() {
                    return account.getHost();
                }
            };
        }, mHeaderFactory);
    }

    /** Unregisters every account, ends the calls and shuts the stack down. */
    public synchronized void stop() {
        for (String accountId : new ArrayList<>(mAccounts.keySet())) {
            removeAccount(accountId);
        }
        for (Call call : new ArrayList<>(mCalls.values())) {
            end(call, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
        }
        final SipStack stack = mStack;
        mStack = null;
        mProvider = null;
        if (stack != null) {
            // The unregistrations above are answered before the stack stops.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // stop at once
                }
                stack.stop();
            }).start();
        }
    }

    /** The account that sent a request: its From URI. */
    private static String accountOf(Request request) {
        return ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
    }

    private ViaHeader via() throws Exception {
        return mHeaderFactory.createViaHeader(mLocalIp, mLocalPort, "udp", null);
    }

    private ContactHeader contact(String user) throws Exception {
        SipURI uri = mAddressFactory.createSipURI(user, mLocalIp);
        uri.setPort(mLocalPort);
        return mHeaderFactory.createContactHeader(mAddressFactory.createAddress(uri));
    }

    /** The Contact of the call's own account. */
    private ContactHeader contact(Call call) throws Exception {
        return contact(((SipURI) mAddressFactory.createURI(call.accountId)).getUser());
    }

    private Request newRequest(String method, SipURI requestUri, Address from, Address to, String callId)
            throws Exception {
        Request request = mMessageFactory.createRequest(requestUri, method,
                mHeaderFactory.createCallIdHeader(callId), mHeaderFactory.createCSeqHeader(mCSeq++, method),
                mHeaderFactory.createFromHeader(from, Long.toHexString(System.nanoTime())),
                mHeaderFactory.createToHeader(to, null), new ArrayList<>(Collections.singletonList(via())),
                mHeaderFactory.createMaxForwardsHeader(70));
        request.addHeader(contact(((SipURI) from.getURI()).getUser()));
        return request;
    }

    private ClientTransaction send(Request request, Object data) throws Exception {
        ClientTransaction transaction = mProvider.getNewClientTransaction(request);
        transaction.setApplicationData(data);
        transaction.sendRequest();
        return transaction;
    }

    private void sendInDialog(Call call, Request request) throws Exception {
        ClientTransaction transaction = mProvider.getNewClientTransaction(request);
        transaction.setApplicationData(call);
        call.dialog.sendRequest(transaction);
    }

    private String sdp(boolean hold) {
        ArrayList<CodecPriority> codecs = new ArrayList<>(mCodecs);
        codecs.sort((a, b) -> b.getPriority() - a.getPriority());
        StringBuilder formats = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (CodecPriority codec : codecs) {
            if (codec.getPriority() > CodecPriority.PRIORITY_DISABLED) {
                formats.append(' ').append(codec.getPayloadType());
                maps.append("a=rtpmap:").append(codec.getPayloadType()).append(' ')
                        .append(codec.getCodecId()).append("\r\n");
            }
        }
        long session = System.currentTimeMillis();
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + mLocalIp + "\r\ns=-\r\n"
                + "c=IN IP4 " + mLocalIp + "\r\nt=0 0\r\nm=audio " + (mLocalPort + 2) + " RTP/AVP"
                + formats + "\r\n" + maps + "a=" + (hold ? "sendonly" : "sendrecv") + "\r\n";
    }

    private Response sdpResponse(int status, Call call) throws Exception {
        Response response = mMessageFactory.createResponse(status, call.invite);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
        response.addHeader(contact(call));
        if (status == Response.OK) {
            response.setContent(sdp(call.hold), mHeaderFactory.createContentTypeHeader("application", "sdp"));
        }
        return response;
    }

    // ---------------------------------------------------------------- reports

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    private void reportRegistration(String accountId, pjsip_status_code status) {
        broadcast(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_STATUS, status));
    }

    /** Reports a call's state, only when it changes. */
    private void setState(Call call, pjsip_inv_state state, pjsip_status_code status) {
        if (call.state == state) {
            return;
        }
        call.state = state;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            call.connectTimestamp = System.currentTimeMillis();
        }
        broadcast(new Intent(ACTION_CALL_STATE).putExtra(EXTRA_ACCOUNT_ID, call.accountId)
                .putExtra(EXTRA_CALL_ID, call.id).putExtra(EXTRA_CALL_STATE, state)
                .putExtra(EXTRA_CONNECT_TIMESTAMP, call.connectTimestamp).putExtra(EXTRA_HOLD, call.hold)
                .putExtra(EXTRA_MUTE, call.mute).putExtra(EXTRA_STATUS, status));
    }

    private void end(Call call, pjsip_status_code status) {
        mCalls.remove(call.id);
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, status);
    }

    // ---------------------------------------------------------------- accounts

    public synchronized void setAccount(SipAccountData account) {
        mAccounts.put(account.getIdUri(), account);
        try {
            sendRegister(account, REGISTRATION_EXPIRES);
        } catch (Exception e) {
            reportRegistration(account.getIdUri(), pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE);
        }
    }

    /** Unregisters the account; it is forgotten once the server has answered. */
    public synchronized void removeAccount(String accountId) {
        SipAccountData account = mAccounts.get(accountId);
        if (account != null && mProvider != null) {
            try {
                sendRegister(account, 0);
                return;
            } catch (Exception e) {
                // forgotten at once below
            }
        }
        mAccounts.remove(accountId);
        mRegisterCallIds.remove(accountId);
    }

    private void sendRegister(SipAccountData account, int expires) throws Exception {
        start(account.getHost());
        String callId = mRegisterCallIds.get(account.getIdUri());
        if (callId == null) {
            callId = mProvider.getNewCallId().getCallId();
            mRegisterCallIds.put(account.getIdUri(), callId);
        }
        Address address = mAddressFactory.createAddress(account.getIdUri());
        Request register = newRequest(Request.REGISTER, mAddressFactory.createSipURI(null, account.getHost()),
                address, address, callId);
        register.addHeader(mHeaderFactory.createExpiresHeader(expires));
        send(register, account);
    }

    public synchronized void sendCodecPriorities() {
        ArrayList<CodecPriority> codecs = new ArrayList<>(mCodecs);
        broadcast(new Intent(ACTION_CODEC_PRIORITIES).putExtra(EXTRA_CODECS, codecs));
    }

    public synchronized void setCodecPriorities(ArrayList<CodecPriority> codecs) {
        mCodecs = new ArrayList<>(codecs);
    }

    // ---------------------------------------------------------------- calls

    public synchronized void makeCall(String accountId, String numberToCall) {
        Call call = new Call();
        call.id = ++mLastCallId;
        call.accountId = accountId;
        mCalls.put(call.id, call);
        try {
            SipURI from = (SipURI) mAddressFactory.createURI(accountId);
            start(from.getHost());
            SipURI requestUri = (SipURI) mAddressFactory.createURI(numberToCall);
            call.sipCallId = mProvider.getNewCallId().getCallId();
            Request invite = newRequest(Request.INVITE, requestUri, mAddressFactory.createAddress(from),
                    mAddressFactory.createAddress(requestUri), call.sipCallId);
            invite.setContent(sdp(false), mHeaderFactory.createContentTypeHeader("application", "sdp"));
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING, null);
            call.inviteTransaction = send(invite, call);
        } catch (Exception e) {
            end(call, pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE);
        }
    }

    public synchronized void acceptIncomingCall(int callId) {
        Call call = mCalls.get(callId);
        if (call != null && call.incoming && call.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            try {
                call.serverTransaction.sendResponse(sdpResponse(Response.OK, call));
                setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK);
            } catch (Exception e) {
                end(call, pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    public synchronized void declineIncomingCall(int callId) {
        Call call = mCalls.get(callId);
        if (call != null && call.incoming && call.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            try {
                call.serverTransaction.sendResponse(sdpResponse(Response.DECLINE, call));
            } catch (Exception e) {
                // the caller gives up on its own
            }
            end(call, pjsip_status_code.PJSIP_SC_DECLINE);
        }
    }

    /** Ends every call of the account: BYE once answered, CANCEL or a decline before. */
    public synchronized void hangUpActiveCalls(String accountId) {
        for (Call call : new ArrayList<>(mCalls.values())) {
            if (!call.accountId.equals(accountId)) {
                continue;
            }
            if (call.incoming && call.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                declineIncomingCall(call.id);
                continue;
            }
            pjsip_status_code status = pjsip_status_code.PJSIP_SC_OK;
            try {
                if (call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                        || call.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    sendInDialog(call, call.dialog.createRequest(Request.BYE));
                } else {
                    status = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
                    mProvider.getNewClientTransaction(call.inviteTransaction.createCancel()).sendRequest();
                }
            } catch (Exception e) {
                // the session is dropped here all the same
            }
            end(call, status);
        }
    }

    public synchronized void setCallHold(int callId, boolean hold) {
        Call call = mCalls.get(callId);
        if (call != null && call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            try {
                call.hold = hold;
                Request reInvite = call.dialog.createRequest(Request.INVITE);
                reInvite.addHeader(contact(call));
                reInvite.setContent(sdp(hold), mHeaderFactory.createContentTypeHeader("application", "sdp"));
                sendInDialog(call, reInvite);
            } catch (Exception e) {
                call.hold = !hold;
            }
        }
    }

    public synchronized void setCallMute(int callId, boolean mute) {
        Call call = mCalls.get(callId);
        if (call != null) {
            // Only the flag changes, and it shows up just in later call-state broadcasts: no
            // report is sent here and no audio is touched, whereas the library mutes the call's
            // captured audio through PJSIP.
            call.mute = mute;
        }
    }

    /** Sends each digit in its own INFO request. */
    public synchronized void sendDTMF(int callId, String digits) {
        Call call = mCalls.get(callId);
        if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            return;
        }
        // The dtmf-relay body carries the digit with a fixed duration of 160; the library instead
        // dials the digits through the PJSIP call, which sends them inside the RTP stream as RFC
        // 2833 events rather than as SIP requests.
        for (char digit : digits.toCharArray()) {
            try {
                Request info = call.dialog.createRequest(Request.INFO);
                info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                        mHeaderFactory.createContentTypeHeader("application", "dtmf-relay"));
                sendInDialog(call, info);
            } catch (Exception e) {
                // a digit that cannot be sent is skipped
            }
        }
    }

    private Call callOf(Request request) {
        String sipCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call call : mCalls.values()) {
            if (sipCallId.equals(call.sipCallId)) {
                return call;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- SipListener

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        Call call = callOf(request);
        try {
            if (Request.ACK.equals(method)) {
                if (call != null && call.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
                }
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = mProvider.getNewServerTransaction(request);
            }
            if (Request.INVITE.equals(method) && call == null) {
                takeIncomingCall(request, transaction);
            } else if (Request.INVITE.equals(method)) {
                // a re-INVITE: the session goes on as it is
                Response ok = mMessageFactory.createResponse(Response.OK, request);
                ok.addHeader(contact(call));
                ok.setContent(sdp(call.hold), mHeaderFactory.createContentTypeHeader("application", "sdp"));
                transaction.sendResponse(ok);
            } else {
                transaction.sendResponse(mMessageFactory.createResponse(Response.OK, request));
                if (call != null && Request.BYE.equals(method)) {
                    end(call, pjsip_status_code.PJSIP_SC_OK);
                } else if (call != null && Request.CANCEL.equals(method) && call.incoming
                        && call.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                    call.serverTransaction.sendResponse(sdpResponse(Response.REQUEST_TERMINATED, call));
                    end(call, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
                }
            }
        } catch (Exception e) {
            // a request that cannot be answered is left to time out
        }
    }

    private void takeIncomingCall(Request invite, ServerTransaction transaction) throws Exception {
        SipURI to = (SipURI) ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().getURI();
        String accountId = null;
        for (SipAccountData account : mAccounts.values()) {
            if (account.getUsername().equals(to.getUser())) {
                accountId = account.getIdUri();
            }
        }
        if (accountId == null) {
            transaction.sendResponse(mMessageFactory.createResponse(Response.NOT_FOUND, invite));
            return;
        }
        Call call = new Call();
        call.id = ++mLastCallId;
        call.accountId = accountId;
        call.incoming = true;
        call.invite = invite;
        call.serverTransaction = transaction;
        call.sipCallId = ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId();
        call.toTag = Long.toHexString(System.nanoTime());
        mCalls.put(call.id, call);
        transaction.sendResponse(sdpResponse(Response.RINGING, call));
        call.dialog = transaction.getDialog();
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
        Address caller = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress();
        String displayName = caller.getDisplayName() != null ? caller.getDisplayName()
                : ((SipURI) caller.getURI()).getUser();
        broadcast(new Intent(ACTION_INCOMING_CALL).putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_CALL_ID, call.id).putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_REMOTE_URI, ((SipURI) caller.getURI()).getHost()));
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null) {
            return;
        }
        int status = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        Object data = transaction.getApplicationData();
        Request request = transaction.getRequest();
        try {
            if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && request.getHeader("Authorization") == null
                    && request.getHeader("Proxy-Authorization") == null
                    && mAccounts.containsKey(accountOf(request))) {
                ClientTransaction retry = mAuthHelper.handleChallenge(response, transaction,
                        (SipProvider) event.getSource(), 5);
                retry.setApplicationData(data);
                if (data instanceof Call && Request.INVITE.equals(cseq.getMethod())) {
                    ((Call) data).inviteTransaction = retry;
                }
                retry.sendRequest();
                return;
            }
            if (Request.REGISTER.equals(cseq.getMethod())) {
                SipAccountData account = (SipAccountData) data;
                if (status < Response.OK) {
                    return;
                }
                if (((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires() > 0) {
                    reportRegistration(account.getIdUri(), pjsip_status_code.swigToEnum(status));
                } else {
                    mAccounts.remove(account.getIdUri(), account);
                    mRegisterCallIds.remove(account.getIdUri());
                }
            } else if (Request.INVITE.equals(cseq.getMethod())) {
                Call call = (Call) data;
                if (status < Response.OK) {
                    if (status > Response.TRYING && call.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                        setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.swigToEnum(status));
                    }
                } else if (status < Response.MULTIPLE_CHOICES) {
                    Dialog dialog = event.getDialog();
                    dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                    call.dialog = dialog;
                    if (call.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                        setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
                    }
                } else if (call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    end(call, pjsip_status_code.swigToEnum(status));
                }
            }
        } catch (Exception e) {
            // the transaction ends without a report
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null) {
            return;
        }
        Object data = transaction.getApplicationData();
        Request request = transaction.getRequest();
        if (Request.REGISTER.equals(request.getMethod())
                && ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires() > 0) {
            reportRegistration(((SipAccountData) data).getIdUri(), pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT);
        } else if (Request.INVITE.equals(request.getMethod())
                && ((Call) data).state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            end((Call) data, pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
