/*
 * Registers an application and device pair with an OAuth server over HTTPS, caches the returned
 * client credentials in a file, and then obtains tokens (sessions) per login with those
 * credentials. A static table, guarded by SyncObj, holds one RegistrationEntry per key, so
 * concurrent newRegistration callers for the same tuple share one sign-up request and are all
 * notified by handleNewRegistrationSucceeded or handleNewRegistrationFailed. Each instance is
 * reference-counted: callers receive it through a listener and must call release once, and the
 * last release frees its HttpUtil and removes the table entry. getSession combines token requests
 * per login under the instance lock _syncObj in the same way. release takes _syncObj before
 * SyncObj.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.HttpUtil;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.dragon.toolkit.util.internal.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Registration" refers to the {Application, Device} tuple registered with the authentication server.
 * 
 * Each registration has ONE "clientId" and ONE "clientSecret".
 * 
 * Each registration may hold sessions for several logins, plus an anonymous one.
 * 
 */
class ASRegistration implements JSONCompliant {

    /**
     * Keys of the cached file written by toJSON and read by fromJSON; the nmaid, device and
     * platform keys also name the fields of the sign-up request body.
     */
    private static final String KEY_KEY = "key";
    private static final String KEY_NMAID = "nmaid";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_CLIENT_SECRET = "clientSecret";
    private static final String KEY_AS_HOST = "asHost";
    private static final String KEY_AS_PORT = "asPort";

    /**
     * Appended to the registration key to form the cache file name, so key "-123" is stored as
     * "-123.reg".
     */
    private static final String REGISTRATION_FILE_EXTENSION = ".reg";

    /**
     * Bookkeeping for one session key: _sess keeps the last session obtained for it, and _requests
     * holds callers waiting for a token request in flight. A non-empty list means a request is
     * pending.
     */
    private static class SessionEntry {

        /**
         * Guarded by the owning registration's _syncObj, and emptied by the response callbacks
         * before any listener is notified.
         */
        private List<SessionRequest> _requests = new LinkedList<SessionRequest>();
        private ASSession _sess = null;

        /**
         * No session exists prior to this request.
         */
        private SessionEntry(SessionRequest sr) {
            // The caller who creates the entry is its first queued request and is the one whose
            // getSession sends the HTTP call.
            _sess = null;

            _requests.add(sr);
        }

        /**
         * A session exists prior to this request.
         */
        private SessionEntry(ASSession sess) {

            // The entry starts with no pending requests, so the next request added makes the list
            // size 1 and is sent.
            _sess = sess;
        }

        /**
         * Pairs a caller's listener with the handler created for that call, so its result can be
         * posted back through that handler.
         */
        private static class SessionRequest {
            private final ASSession.SessionListener _l;
            private final NMTHandler _h;

            private SessionRequest(ASSession.SessionListener l, NMTHandler h) {
                _l = l;
                _h = h;
            }
        }

    };

    // namespace of the associated mobile application
    private final String _nmaid;

    // ID of the device
    private final String _deviceId;

    // identifies the device platform
    private final String _platform;

    // the host name of the server where OAuth service is running
    private final String _asHost;

    // the port where the OAuth service is provided
    private final int _asPort;

    /**
     * Number of callers holding this registration. newRegistration adds one on reuse or a cache
     * hit, and handleNewRegistrationSucceeded adds one per queued caller, all under SyncObj.
     * release subtracts one and frees at zero; with two holders, the counts go 2 to 1 and then 1
     * to 0.
     */
    private volatile int _refCount = 0;

    /**
     * A table entry is either a completed registration (_reg set, no requests) or a sign-up in
     * flight (_reg null, requests queued). After a failed sign-up it has neither, and
     * newRegistration then treats it as absent and starts over.
     */
    private static class RegistrationEntry {

        private List<RegistrationRequest> _requests = new LinkedList<RegistrationRequest>();
        private ASRegistration _reg = null;

        /**
         * No ASRegistration exists prior to this request.
         */
        private RegistrationEntry(RegistrationRequest rr) {
            _reg = null;

            _requests.add(rr);
        }

        /**
         * ASRegistration exists prior to this request.
         */
        private RegistrationEntry(ASRegistration reg) {

            _reg = reg;
        }

        private static class RegistrationRequest {

            private final RegistrationListener _l;
            private final NMTHandler _h;

            private RegistrationRequest(RegistrationListener l, NMTHandler h) {
                _l = l;
                _h = h;
            }

        }

    };

    /**
     * Keyed by rKey. Reads and writes are done while holding SyncObj, so lookup and insert in
     * newRegistration happen as one step.
     */
    private static final Hashtable<String, RegistrationEntry> Registrations = new Hashtable<String, RegistrationEntry>();

    // the HTTP utility
    private HttpUtil _http;

    /**
     * Each queued caller learns the outcome through one of these, run on the handler created for
     * its call.
     */
    interface RegistrationListener {
        void onNewRegistrationSucceeded(ASRegistration reg);
        void onNewRegistrationFailed(ASError err);
    }

    /**
     * http is null when the object is built by fromJSON. newRegistration sets _http on a cache hit
     * before the object is handed out.
     */
    protected ASRegistration(String rKey, String nmaid, String deviceId, String platform, String clientId,
            String clientSecret, String asHost, int asPort, HttpUtil http) {
        _rKey = rKey;
        _nmaid = nmaid;
        _clientId = clientId;
        _clientSecret = clientSecret;
        _deviceId = deviceId;
        _platform = platform;
        _asHost = asHost;
        _asPort = asPort;
        _http = http;
    }

    // static object for synchronization
    private static final Object SyncObj = new Object(); // SO

    // object for synchronization
    private final Object _syncObj = new Object(); // O

    // the key of the object itself in the Registrations hashtable.
    private final String _rKey;

    // the client ID assigned by the server for this registration.
    private final String _clientId;
    // the client secret assigned by the server for this registration.
    private final String _clientSecret;

    // the sessions keyed by either the login's provider and user IDs or the anonymous key.
    private final Hashtable<String, SessionEntry> Sessions = new Hashtable<String, SessionEntry>(); // O

    /**
     * The result always arrives through l, posted to a handler, after the method has returned.
     * Paths: reuse a completed entry, join a pending sign-up, load a matching cached file, or send
     * a new sign-up request to /oauth/client.
     */
    static void newRegistration(String nmaid, String clientId, String deviceId,
                                String platform, String asHost, int asPort, RegistrationListener l, boolean resetCache,
                                final FileManager fm, final boolean enableSelfSignedCert, final String certSummary,
                                final String certData, final NMTContext nmtContext) { // SO
        // The whole decision runs under SyncObj, so two callers with the same tuple cannot both
        // miss the table and both send a sign-up. The HTTP callbacks run later and take the lock
        // again inside the handle methods.
        synchronized(SyncObj) {

            Logger.debug(ASRegistration.class, "newRegistration(" + nmaid + ", " + clientId +
                    ", " + deviceId + ", " + platform + ", " + asHost + ", " + asPort + ", " + resetCache + ")");

            // A new handler per call; the listener is posted to it, so callbacks never run inside
            // this synchronized block.
            final NMTHandler h = new HandlerOem();

            // The key is the decimal form of the String hash of the joined tuple and may start
            // with a minus sign. The same key names the cache file and the table slot.
            final String rKey = "" + (nmaid + "_" + deviceId + "_" + platform + "_" + asHost + "_" +
                    asPort).hashCode();
            final String rFn = rKey + REGISTRATION_FILE_EXTENSION;

            // reset the cache if requested

            if(resetCache) {

                // A reset drops both the table entry and the file, so the lookup and cache read
                // below miss and a fresh sign-up follows.
                Logger.debug(ASRegistration.class, "newRegistration() resetting");

                Registrations.remove(rKey);

                // A delete that leaves the file behind is only logged, so the cache read below may
                // still find the old registration.
                fm.delete(rFn);
                if(fm.exists(rFn)) {
                    Logger.warn(ASRegistration.class, "newRegistration(): reset failed - deleting old cached " +
                                                      "registration failed!!!" + " (" + rFn + ")");
                }
            }

            // see if exists
            //

            RegistrationEntry re = Registrations.get(rKey);

            Logger.debug(ASRegistration.class, "newRegistration() re:" + re + ((re == null) ? "" :
            (", re._requests.size():" + re._requests.size() + ", re._reg:" + re._reg)));

            // Three cases: a completed entry is reused, an entry with pending requests gets one
            // more request, and no entry or an empty one (left by a failure) falls through to the
            // cache or the server.
            if(re != null && (re._requests.size() != 0 || re._reg != null)) {

                // no pending requests means the registration is complete, so reuse it.
                //
                if(re._requests.size() == 0) {
                    final ASRegistration reg = re._reg;
                    // Counted now because this caller receives the registration and is expected to
                    // call release once.
                    reg._refCount++;

                    // Posted rather than called, so the listener runs on the handler after SyncObj
                    // is released.
                    h.post(
                        new Runnable() {
                            public void run() {

                                Logger.debug(ASRegistration.class, "newRegistration() onNewRegistrationSucceeded(" +
                                                                   reg + ") on reuse");

                                l.onNewRegistrationSucceeded(reg);
                            }
                        }
                    );
                }
                // (re._requests.size() != 0) means that we are processing it, so just add the listener.
                //
                else {

                    Logger.debug(ASRegistration.class, "newRegistration() add listener");

                    // This request is notified together with the first one when the pending
                    // sign-up completes or fails.
                    re._requests.add(new RegistrationEntry.RegistrationRequest(l, h));
                }
            }
            else {

                // check to see if the target has a cached instance

                if(fm.exists(rFn)) {

                    Logger.debug(ASRegistration.class, "newRegistration() " + rFn + " exists");

                    // The buffer is sized from the file size and filled by a single read, then
                    // parsed as UTF-8 JSON.
                    int s = fm.getSize(rFn);
                    FileInputStream fis = fm.openFileForReading(rFn);

                    byte[] b = new byte[s];
                    try {
                        fis.read(b);
                        fis.close();

                        // A read error, a parse error or a missing key lands in the catch below,
                        // which deletes the file and falls through to a fresh sign-up.
                        final ASRegistration cachedReg = fromJSON(new JSONObject(new String(b, "UTF-8")));

                        // If any field differs from the request, the file is kept, the try block
                        // ends, and a fresh sign-up follows whose success writes rFn again.
                        Logger.debug(ASRegistration.class, "newRegistration() cachedReg: (" +
                                     cachedReg._nmaid + ", " +
                                     cachedReg._deviceId + ", " +
                                     cachedReg._platform + ", " +
                                     cachedReg._asHost + ", " +
                                     cachedReg._asPort + ")");

                        // if these are all the same, skip the sign-up and return this registration

                        if(cachedReg._nmaid.equals(nmaid) &&
                           cachedReg._deviceId.equals(deviceId) &&
                           cachedReg._platform.equals(platform) &&
                           cachedReg._asHost.equals(asHost) &&
                           cachedReg._asPort == asPort) {

                            Logger.debug(ASRegistration.class, "newRegistration() cachedReg is equal to the requested");

                            // fromJSON leaves _http null, so a new HttpUtil is made from the
                            // current certificate settings before the object is used.
                            cachedReg._http = Factory.createHttpUtil(enableSelfSignedCert, certSummary,
                                                                     certData, nmtContext);

                            // The object is stored as a completed entry and counted for this
                            // caller, so later calls with the same tuple reuse it without reading
                            // the file.
                            Registrations.put(rKey, new RegistrationEntry(cachedReg)); // SO
                            cachedReg._refCount++;

                            h.post(
                                new Runnable() {
                                    public void run() {

                                        Logger.debug(ASRegistration.class, "newRegistration() onNewRegistrationSucceeded(" +
                                                                           cachedReg + ") on cachedReg");

                                        l.onNewRegistrationSucceeded(cachedReg);
                                    }
                                }
                            );

                            // Returning here skips the network sign-up.
                            return;
                        }
                    }
                    catch(Exception e) {
                        // Any failure with the cached file is treated as a cache miss. The stream
                        // is closed and the file deleted so the next attempt does not read it
                        // again.
                        Logger.warn(ASRegistration.class, "Exception thrown while accessing/parsing cached " +
                                                          "registration:" + String.valueOf(e));

                        try {fis.close();}catch(IOException uncleanClose){ /* ignore */ }
                        fm.delete(rFn);
                        if(fm.exists(rFn)) {
                            Logger.warn(ASRegistration.class, "newRegistration(): cleaning up inaccessible/unparsable " +
                                                              "cached registration failed!!!" + " (" + rFn + ")");
                        }
                    }
                }

                //

                String url = ("https://" + asHost + ":" + asPort) + "/oauth/client";

                Logger.debug(ASRegistration.class, "newRegistration() url" + url);

                // new RegistrationEntry with initially no registration
                //
                Registrations.put(rKey, new RegistrationEntry(new RegistrationEntry.RegistrationRequest(l, h))); //SO

                // A placeholder entry holding this caller's request was put in the table just
                // above, so later calls queue instead of sending a second sign-up. This HttpUtil
                // becomes the registration's on success and is released on failure.
                final HttpUtil http = Factory.createHttpUtil(enableSelfSignedCert, certSummary, certData, nmtContext);

                // The body comes from constructRegistrationRequest. The Authorization header is
                // built by passing nmaid and clientId as the user and password parts of Basic
                // credentials.
                http.request(1,
                             url,
                             HttpUtil.PROTOCOL_CONTENT_TYPE_JSON, // content-type
                             constructRegistrationRequest(nmaid, deviceId, platform),
                             new HttpUtil.ResponseCallback() {

                                 // Parses clientId and clientSecret, rejects empty values, writes
                                 // the cache file, then reports through the static handlers, which
                                 // take SyncObj themselves.
                                 public void okCallback(String response) {

                                     ASError eee = null;
                                     ASRegistration rReg = null;

                                     try {
                                        JSONObject jo = new JSONObject(response);
                                        String clientId = jo.getString("clientId");
                                        String clientSecret = jo.getString("clientSecret");

                                        // A response such as {"clientId":"","clientSecret":"x"}
                                        // parses but yields error code 1 with no registration
                                        // object built.
                                        if(clientId.length() == 0 ||
                                           clientSecret.length() == 0) {
                                            Logger.error(ASRegistration.class, "newRegistration() okCallback(): " +
                                                                               "clientId/clientSecret is empty");

                                            eee = new ASError((short) 1);
                                        }

                                        if(eee == null) {

                                            // The new object takes over http and starts with
                                            // _refCount 0; handleNewRegistrationSucceeded adds one
                                            // per waiting caller.
                                            rReg = new ASRegistration(rKey, nmaid, deviceId,
                                                                      platform, clientId, clientSecret, asHost, asPort, http);

                                            // cache the created registration

                                            FileOutputStream fos = fm.openFileForWriting(rFn);
                                            try {
                                                // The file content is the toJSON form, which
                                                // fromJSON reads back on a later call with the same
                                                // tuple.
                                                fos.write(rReg.toJSON().toString().getBytes());
                                                fos.close();
                                            }
                                            catch(IOException fileAccessError) {
                                                try{fos.close();}catch(IOException uncleanClose){ /* ignore */ }
                                                fm.delete(rFn);
                                                if(fm.exists(rFn)) {
                                                    Logger.warn(ASRegistration.class, "newRegistration(): cleaning up " +
                                                                "unsuccessfully-cached-registration failed!!!" + " (" +
                                                                rFn + ")");
                                                }

                                                // A failed cache write fails the whole sign-up with
                                                // code 3, even though credentials were received.
                                                eee = new ASError((short) 3);
                                            }
                                        }
                                     } catch (JSONException e) {

                                        Logger.error(ASRegistration.class, "newRegistration(): json parsing error!!!" +
                                                                           " (" + response + ")");

                                        eee = new ASError((short) 1);
                                     }

                                     if(eee == null)
                                         ASRegistration.handleNewRegistrationSucceeded(rKey, rReg);
                                     else {
                                         // rReg is non-null only when writing the cache failed; in
                                         // that case its release path handles the HttpUtil, and
                                         // otherwise the HttpUtil is released directly.
                                         if(rReg != null)
                                             rReg.release();
                                         else
                                             http.release();
                                         ASRegistration.handleNewRegistrationFailed(rKey, eee);
                                     }
                                 }

                                 // A connection-level error is reported with code 4 and the
                                 // response text; any other status uses the HTTP response code.
                                 public void errorCallback(HttpUtil.HttpConnectionStatus status, int responseCode, String response) {
                                     final ASError eee;

                                     if(status == HttpUtil.HttpConnectionStatus.HTTP_CONNECTION_ERROR)
                                         eee = new ASError(4, response);
                                     else
                                         eee = new ASError(responseCode, response);

                                     // The HttpUtil is released before callers are notified, since
                                     // no registration will own it.
                                     http.release();

                                     handleNewRegistrationFailed(rKey, eee);
                                 }
                             },
                             constructExtraHeaders(nmaid, clientId));
            }
        }
    }

    /**
     * Under SyncObj it stores reg, adds one reference per waiting caller and empties the queue.
     * Notifications are posted after the lock is released, so three queued callers raise _refCount
     * from 0 to 3 and each gets one onNewRegistrationSucceeded.
     */
    private static void handleNewRegistrationSucceeded(final String rKey, final ASRegistration reg) { //SO
        final List<RegistrationEntry.RegistrationRequest> requests;

        synchronized(SyncObj) {

            RegistrationEntry re = Registrations.get(rKey);

            // must set before processing the requests
            //

            re._reg = reg;

            // The following works because no more requests are added to this entry
            //

            requests = new LinkedList<RegistrationEntry.RegistrationRequest>(re._requests);
            // Each waiting caller now holds one reference and must call release once.
            reg._refCount += requests.size();
            // With _reg set and the list empty, the entry counts as completed, so newRegistration
            // reuses it from here on.
            re._requests.clear(); // clear before processing the requests
        }

        // post the event to each one of the request
        for(final RegistrationEntry.RegistrationRequest r : requests) {
            // Posting happens outside SyncObj, so a listener that calls back into this class
            // cannot block on that lock here.
            r._h.post(
                new Runnable() {
                    public void run() {

                        Logger.debug(ASRegistration.class, "handleNewRegistrationSucceeded() onNewRegistrationSucceeded(" +
                                                           reg + ") on new");

                        r._l.onNewRegistrationSucceeded(reg);
                    }
                }
            );
        }
    }

    /**
     * The entry keeps a null _reg and an empty request list, which newRegistration treats like a
     * missing entry, so the next call retries the sign-up.
     */
    private static void handleNewRegistrationFailed(final String rKey, final ASError error) { // SO

        final List<RegistrationEntry.RegistrationRequest> requests;

        synchronized(SyncObj) {
            RegistrationEntry re = Registrations.get(rKey);
            // The following works because no more requests are added to this entry
            //

            requests = new LinkedList<RegistrationEntry.RegistrationRequest>(re._requests);
            // Emptying the list under SyncObj ensures that each waiting caller is notified once.
            re._requests.clear(); // clear before processing the requests
        }

        // post the event to each one of the request
        for(final RegistrationEntry.RegistrationRequest r : requests) {
            r._h.post(
                new Runnable() {
                    @Override
                    public void run() {

                        Logger.debug(ASRegistration.class, "handleNewRegistrationFailed() onNewRegistrationFailed(" +
                                                           error + ")");

                        r._l.onNewRegistrationFailed(error);
                    }
                }
            );
        }
    }

    // Returns immediately; the result is delivered through listener 'l'.

    void getSession(final ThirdPartyLogin login, final ASSession.SessionListener l) { // O

        // Lookup, the reuse decision and queueing share _syncObj, so only one token request per
        // session key is in flight.
        synchronized(_syncObj) {

            Logger.debug(this, "getSession(" + login + ")");

            // A handler per call; the reuse path and okCallback post results to it.
            final NMTHandler h = Factory.createNMTHandler();

            final String sKey;

            // A login with ProviderId "p" and UserId "7" maps to key "p_7"; a null login maps to
            // ANONYMOUS_KEY.
            if(login == null)
                sKey = ANONYMOUS_KEY;
            else
                sKey = login.ProviderId + "_" + login.UserId;

            SessionEntry se = Sessions.get(sKey);

            final ASSession sess = se == null ? null : se._sess;

            Logger.debug(this, "getSession() se:" + se + ", sess:" + sess);

            boolean reuseSess = false, renewSess = false;

            Logger.debug(this, "getSession() (sess != null):" + (sess != null));

            // Reuse when the stored session belongs to an equal login (or both are anonymous) and
            // is not expired. Renew with its refresh token when it matches but has expired.
            // Otherwise request a new token without a refresh token.
            if(sess != null) {

                Logger.debug(this, "getSession() (login != null):" + (login != null) + " 1");

                if(login != null) {

                    Logger.debug(this, "getSession() login.equals(sess._login):" + login.equals(sess._login));

                    // A stored session whose login is not equal to this one is neither reused nor
                    // renewed, so a new token is requested.
                    if(!login.equals(sess._login)) {
                        reuseSess = renewSess = false;
                    }
                    else {
                        Logger.debug(this, "getSession() !sess.isExpired():" + !sess.isExpired() + " 1");
                        if(sess.isExpired()) {
                            reuseSess = false;
                            renewSess = true;
                        }
                        else {
                            reuseSess = true;
                            renewSess = false;
                        }
                    }
                }
                else {

                    Logger.debug(this, "getSession() (sess._login == null):" + (sess._login == null));

                    if(sess._login != null) {
                        reuseSess = renewSess = false;
                    }
                    else {

                        Logger.debug(this, "getSession() !sess.isExpired():" + !sess.isExpired() + " 2");

                        if(sess.isExpired()) {
                            reuseSess = false;
                            renewSess = true;
                        }
                        else {
                            reuseSess = true;
                            renewSess = false;
                        }
                    }
                }
            }

            Logger.debug(this, "getSession() reuseSess:" + reuseSess + ", renewSess:" + renewSess);

            // re-use
            //

            if(reuseSess) {
                // The stored session is handed back without any network call, on this call's
                // handler.
                h.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            Logger.debug(ASRegistration.this, "getSession() onGetSessionSucceeded() on reuse");

                            l.onGetSessionSucceeded(sess);
                        }
                    }
                );

                return;
            }

            // if an entry does not exist for the key, create one.
            //
            if(se == null) {

                Logger.debug(this, "getSession() creating new SessionEntry");

                // The first caller for this key creates the entry and goes on to send the request.
                se = new SessionEntry(new SessionEntry.SessionRequest(l, h));

                Sessions.put(sKey, se);
            }
            // otherwise add a session request to the session entry;
            // if another request is already pending, it is served by that response.
            //
            else {

                Logger.debug(this, "getSession() add listener");

                se._requests.add(new SessionEntry.SessionRequest(l, h));

                // More than one queued request means an earlier call already sent the request, and
                // its response serves this caller too. A size of exactly 1 means this call sends
                // it.
                if(se._requests.size() > 1) {

                    Logger.debug(this, "getSession() (se._requests.size() > 1): true so return");

                    return;
                }
            }

            // Tokens are requested from the token endpoint on the host and port stored with the
            // registration.
            String url = ("https://" + _asHost + ":" + _asPort) + "/oauth/token";

            Logger.debug(this, "getSession() url:" + url);

            // Captured only for the log text in the callbacks.
            final boolean renewing = renewSess;

            // The refresh token is sent only when renewing. The previous session's user id is
            // passed when a session exists, and the Authorization header uses this registration's
            // client id and secret.
            _http.request(1,
                          url,
                          HttpUtil.PROTOCOL_CONTENT_TYPE_OAUTH, // content-type
                          ASSession.constructSessionRequest(renewSess ? sess.RefreshToken : null, login,
                                                                            sess == null ? null : sess.NuanceUserId),
                          new HttpUtil.ResponseCallback() {

                              // Parses the session under _syncObj, tags it with the login, then
                              // copies and empties the queue. Notifications are posted to each
                              // caller's handler outside the lock.
                              public void okCallback(String response) {
                                  ASError parseError = null;
                                  ASSession newSession = null;
                                  List<SessionEntry.SessionRequest> srs;

                                  synchronized(_syncObj) {

                                      Logger.debug(ASRegistration.this, "getSession() okCallback()");

                                      SessionEntry se = Sessions.get(sKey);

                                      try {
                                          // If parsing throws, _sess keeps the previous session,
                                          // so an expired one is still found on the next call.
                                          se._sess = ASSession.fromJSON(new JSONObject(response));
                                          // The login is attached so that later getSession calls
                                          // can compare it with the caller's login.
                                          se._sess._login = login;

                                          newSession = se._sess;
                                      } catch (JSONException e) {
                                          Logger.error(ASRegistration.this, "getSession(): json parsing error!!!" +
                                                                             " (" + response + ")");

                                          parseError = new ASError((short) 1);
                                      }

                                      // The copy lets the notifications run after the lock is
                                      // released, while new requests queue on the emptied list.
                                      srs = new LinkedList<SessionEntry.SessionRequest>(se._requests);
                                      se._requests.clear(); // clear before processing the requests
                                  }

                                  // post the event to each one of the request
                                  for(SessionEntry.SessionRequest sr : srs) {

                                      final ASSession.SessionListener l = sr._l;
                                      final NMTHandler h = sr._h;

                                      // All queued callers receive the same outcome: the same
                                      // session object or the same error.
                                      if(parseError == null) {
                                          final ASSession session = newSession;
                                          h.post(
                                              new Runnable() {
                                                  @Override
                                                  public void run() {

                                                      Logger.debug(ASRegistration.this, "getSession() okCallback() onGetSessionSucceeded() on " +
                                                                                         (renewing ? "renew" : "new"));

                                                      l.onGetSessionSucceeded(session);
                                                  }
                                              }
                                          );
                                      }
                                      else {
                                          final ASError error = parseError;
                                          h.post(
                                              new Runnable() {
                                                  @Override
                                                  public void run() {

                                                      Logger.debug(ASRegistration.this, "getSession() okCallback() onGetSessionFailed(" + error + ") on " +
                                                                                        (renewing ? "renew" : "new"));

                                                      l.onGetSessionFailed(error);
                                                  }
                                              }
                                          );

                                      }
                                  }
                              }

                              // Maps a connection error to code 4, a security error to code 5 and
                              // anything else to the HTTP response code with its text, then
                              // empties the queue and notifies every waiting caller.
                              public void errorCallback(HttpUtil.HttpConnectionStatus status, int responseCode, String response) {
                                  synchronized(_syncObj) {
                                      ASError error = null;

                                      List<SessionEntry.SessionRequest> srs;

                                      // Java monitors are reentrant, so this inner block on the
                                      // same lock does not block the thread that already holds it.
                                      synchronized(_syncObj) {

                                          Logger.debug(ASRegistration.this, "getSession() errorCallback() status:" + status + ", responseCode:" + responseCode + ", response:" + response);

                                          SessionEntry se = Sessions.get(sKey);

                                          if(status == HttpUtil.HttpConnectionStatus.HTTP_CONNECTION_ERROR)
                                              error = new ASError((short) 4);
                                          else if (status == HttpUtil.HttpConnectionStatus.HTTP_CONNECTION_ERROR_SECURITY)
                                              error = new ASError((short) 5);
                                          else
                                              error = new ASError(responseCode, response);

                                          // Emptying the queue lets the next getSession for this
                                          // key send a new request.
                                          srs = new LinkedList<SessionEntry.SessionRequest>(se._requests);
                                          se._requests.clear(); // clear before processing the requests
                                      }

                                      // notify each one of the requests
                                      for(SessionEntry.SessionRequest sr : srs) {

                                          final ASSession.SessionListener l = sr._l;

                                          Logger.debug(ASRegistration.this, "getSession() errorCallback() onGetSessionFailed(" + error + ") on " +
                                                  (renewing ? "renew" : "new"));

                                          // invoked directly rather than posted to the request's handler
                                          l.onGetSessionFailed(error);
                                      }
                                  }
                              }
                          },
                          constructExtraHeaders(_clientId, _clientSecret));
        }
    }

    /**
     * Uses the same key rule as getSession and returns the user id of the stored session, even if
     * expired. It returns null when no session has been stored for that login.
     */
    public String getNuanceUserId(final ThirdPartyLogin login) { //O

        synchronized(_syncObj) {
            final String sKey;
            if(login == null)
                sKey = ANONYMOUS_KEY;
            else
                sKey = login.ProviderId + "_" + login.UserId;

            SessionEntry se = Sessions.get(sKey);

            final ASSession sess = se == null ? null : se._sess;

            if(sess != null)
                return sess.NuanceUserId;
        }
        return null;
    }

    public String getClientId() {

        // Assigned by the server at sign-up or read from the cache file, and never changed
        // afterwards.
        return _clientId;
    }

    public void release() {
        // Locks are taken in the order _syncObj then SyncObj; _refCount is also changed under
        // SyncObj in newRegistration.
        synchronized(_syncObj) { // O1
            synchronized(SyncObj) { // SO1

                Logger.debug(this, "release() _refCount:" + _refCount);

                _refCount--;
                // At zero the HttpUtil is released and the table entry removed, so the next
                // newRegistration for the tuple misses the table and reads the cache file.
                if(_refCount == 0) { // release and delete

                    Logger.debug(this, "release() releasing");

                    _http.release();

                    Registrations.remove(_rKey);
                }
            }
        }
    }

    /**
     * Session key used when getSession or getNuanceUserId is called with a null login.
     */
    private static final String ANONYMOUS_KEY = "N_U_A_N_C_E_ANONY_KEY";

    /**
     * Builds the sign-up body with three fields: nmaid, deviceId and platform.
     */
    private static String constructRegistrationRequest(String nmaid, String deviceId, String platform) {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();;

        jo.tryPut(KEY_NMAID, nmaid);
        jo.tryPut(KEY_DEVICE_ID, deviceId);
        jo.tryPut(KEY_PLATFORM, platform);

        return jo.toString();
    }

    /**
     * Builds a Basic Authorization header from "id:secret" in Base64; for example, "a" and "b"
     * give "a:b", which is sent as "Basic YTpi".
     */
    private static Map<String, String> constructExtraHeaders(String clientId, String clientSecret) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + Base64.encode(String.format("%s:%s", clientId, clientSecret).getBytes()));
        return headers;
    }

    // for writing it to a file
    //

    @Override
    public com.ixnotec.dragon.toolkit.oem.api.json.JSONObject toJSON() {
        // Writes every field except the HTTP utility and the sessions, so a cached registration
        // carries its credentials but no tokens.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        json.tryPut(KEY_KEY, _rKey);
        json.tryPut(KEY_NMAID, _nmaid);
        json.tryPut(KEY_DEVICE_ID, _deviceId);
        json.tryPut(KEY_PLATFORM, _platform);
        json.tryPut(KEY_CLIENT_ID, _clientId);
        json.tryPut(KEY_CLIENT_SECRET, _clientSecret);
        json.tryPut(KEY_AS_HOST, _asHost);
        json.tryPut(KEY_AS_PORT, Integer.valueOf(_asPort));

        return json;
    }

    // for reading it from a file
    //

    public static ASRegistration fromJSON(JSONObject json) throws JSONException {

        // getString and getInt throw JSONException when a key is missing. The result has no
        // HttpUtil, and its reference count is 0 until newRegistration counts it.
        String key = json.getString(KEY_KEY);
        String nmaid = json.getString(KEY_NMAID);
        String deviceId = json.getString(KEY_DEVICE_ID);
        String platform = json.getString(KEY_PLATFORM);
        String clientId = json.getString(KEY_CLIENT_ID);
        String clientSecret = json.getString(KEY_CLIENT_SECRET);
        String asHost = json.getString(KEY_AS_HOST);
        int asPort = json.getInt(KEY_AS_PORT);

        return (new ASRegistration(key, nmaid, deviceId, platform, clientId,
                clientSecret, asHost, asPort, null));
    }
}
