/*
 * Stand-in for the Explorer satellite terminal, a device: on 127.0.0.1 it answers GET /about on
 * port 80 with its JSON, serves small web pages and a PDF manual, and on UDP 5060 it is the SIP
 * registrar (digest authentication, challenged with 407) and the far end of the phone's calls. It keeps what it
 * received for the tests to read. Run it on its own with
 *   java -cp <class path> explorer.ExplorerTerminal [user:password ...] [--busy extension ...]
 */
package explorer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

public class ExplorerTerminal implements SipListener {
    public static final String HOST = "127.0.0.1";
    public static final int SIP_PORT = 5060;
    public static final int HTTP_PORT = 80;
    private static final String USER = "explorer";

    /** Accounts that may register: user name to password. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Registered contacts: user name to contact URI. */
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    /** The last CSeq taken for each Call-ID of a REGISTER. */
    private final Map<String, Long> cseqs = new ConcurrentHashMap<>();
    /** Extensions that answer 486 Busy Here. */
    public final Set<String> busy = Collections.synchronizedSet(new HashSet<>());
    /** What reached the SIP side, in order: "INVITE 1002", "INVITE sendonly", "INFO 5", "BYE", ... */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public volatile String aboutContentType = "application/json";
    public volatile String aboutBody = "{\"title\":\"Explorer\",\"info_sw_ver\":\"1.2\",\"info_sw_buildnr\":\"34\"}";
    public volatile long answerDelayMillis = 500;

    private ServerSocket mHttp;
    private SipStack mStack;
    private SipProvider mProvider;
    private AddressFactory mAddresses;
    private HeaderFactory mHeaders;
    private MessageFactory mMessages;
    private DigestServerAuthenticationHelper mDigest;
    private ClientTransaction mOutgoingInvite;

    public synchronized void start() throws Exception {
        if (mHttp != null) {
            return;
        }
        mHttp = new ServerSocket(HTTP_PORT, 50, InetAddress.getByName(HOST));
        Thread http = new Thread(() -> {
            while (!mHttp.isClosed()) {
                try (Socket client = mHttp.accept()) {
                    serve(client);
                } catch (Exception e) {
                    // the next request is served all the same
                }
            }
        });
        http.setDaemon(true);
        http.start();

        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "explorer");
        // One thread takes the messages in the order they arrive, so in-dialog requests sent one
        // after another (each DTMF digit's INFO) are neither reordered nor refused as out of order.
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        mStack = new SipStackImpl(properties);
        mAddresses = new AddressFactoryImpl();
        mHeaders = new HeaderFactoryImpl();
        mMessages = new MessageFactoryImpl();
        mDigest = new DigestServerAuthenticationHelper();
        mProvider = mStack.createSipProvider(mStack.createListeningPoint(HOST, SIP_PORT, "udp"));
        mProvider.addSipListener(this);
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers one HTTP/1.0-style request. */
    private void serve(Socket client) throws java.io.IOException {
        String requestLine = new java.io.BufferedReader(new java.io.InputStreamReader(
                client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
        String path = requestLine.split(" ")[1].replaceAll("[?#].*", "");
        byte[] body;
        String type;
        if (path.equals("/about")) {
            body = aboutBody.getBytes(StandardCharsets.UTF_8);
            type = aboutContentType;
        } else if (path.endsWith(".pdf")) {
            body = manual();
            type = "application/pdf";
        } else {
            body = ("<html><body><h1>Explorer " + path + "</h1><a href=\"/manual.pdf\">Manual</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A one-page PDF that says which software version it belongs to. */
    public byte[] manual() {
        String text = "BT /F1 18 Tf 40 100 Td (Explorer manual " + aboutBody.hashCode() + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- SIP

    private static String user(Address address) {
        return ((SipURI) address.getURI()).getUser();
    }

    private Response response(int status, Request request, boolean withSdp) throws Exception {
        Response response = mMessages.createResponse(status, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) {
            to.setTag(Integer.toHexString(request.getHeader("Call-ID").hashCode()));
        }
        SipURI contact = mAddresses.createSipURI(USER, HOST);
        contact.setPort(SIP_PORT);
        response.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(contact)));
        if (withSdp) {
            response.setContent("v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
                    + "\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n",
                    mHeaders.createContentTypeHeader("application", "sdp"));
        }
        return response;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (Request.ACK.equals(method)) {
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = mProvider.getNewServerTransaction(request);
            }
            String body = request.getRawContent() == null ? "" : new String(request.getRawContent(), StandardCharsets.UTF_8);
            boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
            if (Request.REGISTER.equals(method)) {
                register(request, transaction);
            } else if (Request.INVITE.equals(method) && inDialog) {
                received.add("INVITE " + (body.contains("a=sendonly") ? "sendonly" : "sendrecv"));
                transaction.sendResponse(response(Response.OK, request, true));
            } else if (Request.INVITE.equals(method)) {
                answer(request, transaction);
            } else {
                if (Request.INFO.equals(method)) {
                    received.add("INFO " + body.replaceAll("(?s).*Signal=(\\S+).*", "$1"));
                } else {
                    received.add(method);
                }
                transaction.sendResponse(response(Response.OK, request, false));
            }
        } catch (Exception e) {
            received.add("ERROR " + e);
        }
    }

    /**
     * Only one contact is kept per user, and only an Expires header of 0 removes it. A Contact
     * expires parameter of 0 with no Expires header stores the binding. An RFC 3261 registrar
     * honours that parameter and can hold several contacts per address of record.
     */
    private synchronized void register(Request request, ServerTransaction transaction) throws Exception {
        // The digest helper challenges with Proxy-Authenticate, so the challenge is a 407.
        if (request.getHeader("Proxy-Authorization") == null) {
            Response challenge = mMessages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            mDigest.generateChallenge(mHeaders, challenge, "explorer");
            transaction.sendResponse(challenge);
            return;
        }
        String user = user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        String password = passwords.get(user);
        if (password == null || !mDigest.doAuthenticatePlainTextPassword(request, password)) {
            transaction.sendResponse(mMessages.createResponse(Response.FORBIDDEN, request));
            return;
        }
        // RFC 3261 10.3: a request whose CSeq is not above the last one taken for its Call-ID fails.
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        long cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
        if (cseqs.getOrDefault(callId, 0L) >= cseq) {
            transaction.sendResponse(mMessages.createResponse(Response.SERVER_INTERNAL_ERROR, request));
            return;
        }
        cseqs.put(callId, cseq);
        ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (expires != null && expires.getExpires() == 0) {
            bindings.remove(user);
        } else {
            bindings.put(user, contact.getAddress().getURI().toString());
        }
        // The 200 echoes just the request's Contact, with no expires parameter, even when the
        // binding was removed. Under RFC 3261 the 200 lists every current binding with the expiry
        // the registrar chose.
        Response ok = mMessages.createResponse(Response.OK, request);
        ok.addHeader(contact);
        transaction.sendResponse(ok);
    }

    /** The far end: rings, then answers, unless the extension is busy. */
    private void answer(Request invite, ServerTransaction transaction) throws Exception {
        String extension = ((SipURI) invite.getRequestURI()).getUser();
        received.add("INVITE " + extension);
        if (busy.contains(extension)) {
            transaction.sendResponse(response(Response.BUSY_HERE, invite, false));
            return;
        }
        transaction.sendResponse(response(Response.RINGING, invite, false));
        new Thread(() -> {
            try {
                Thread.sleep(answerDelayMillis);
                if (transaction.getState() == javax.sip.TransactionState.PROCEEDING) {
                    transaction.sendResponse(response(Response.OK, invite, true));
                }
            } catch (Exception e) {
                received.add("ERROR " + e);
            }
        }).start();
    }

    /** Calls a registered account as the given caller. */
    public void call(String user, String caller) throws Exception {
        SipURI target = (SipURI) mAddresses.createURI(bindings.get(user));
        SipURI from = mAddresses.createSipURI(caller, HOST);
        ArrayList<javax.sip.header.ViaHeader> via = new ArrayList<>();
        via.add(mHeaders.createViaHeader(HOST, SIP_PORT, "udp", null));
        Request invite = mMessages.createRequest(target, Request.INVITE, mProvider.getNewCallId(),
                mHeaders.createCSeqHeader(1L, Request.INVITE),
                mHeaders.createFromHeader(mAddresses.createAddress(from), Long.toHexString(System.nanoTime())),
                mHeaders.createToHeader(mAddresses.createAddress(mAddresses.createSipURI(user, HOST)), null),
                via, mHeaders.createMaxForwardsHeader(70));
        SipURI contact = mAddresses.createSipURI(caller, HOST);
        contact.setPort(SIP_PORT);
        invite.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(contact)));
        invite.setContent(response(Response.OK, invite, true).getRawContent(),
                mHeaders.createContentTypeHeader("application", "sdp"));
        mOutgoingInvite = mProvider.getNewClientTransaction(invite);
        mOutgoingInvite.sendRequest();
    }

    /** Cancels the last call made by call() before it is answered. */
    public void cancel() throws Exception {
        mProvider.getNewClientTransaction(mOutgoingInvite.createCancel()).sendRequest();
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod()) || response.getStatusCode() < 200) {
            return;
        }
        received.add("ANSWER " + response.getStatusCode());
        try {
            Dialog dialog = event.getDialog();
            if (response.getStatusCode() < 300 && dialog != null) {
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            }
        } catch (Exception e) {
            received.add("ERROR " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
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

    public static void main(String[] args) throws Exception {
        ExplorerTerminal terminal = new ExplorerTerminal();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--busy")) {
                terminal.busy.add(args[++i]);
            } else {
                String[] account = args[i].split(":", 2);
                terminal.passwords.put(account[0], account[1]);
            }
        }
        terminal.start();
        System.out.println("Explorer stand-in on " + HOST + ": HTTP " + HTTP_PORT + ", SIP UDP " + SIP_PORT);
        Thread.currentThread().join();
    }
}
