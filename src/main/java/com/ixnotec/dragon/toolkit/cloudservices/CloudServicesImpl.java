/*
 * Implements cloud services over an NMSP gateway connection together with a local call log. The
 * constructor builds the config and the AccountManager from the CloudConfig, then posts the first
 * connect. The connection callbacks set the state that canStartTransaction reads, so transactions
 * queued in the base class wait until the gateway either accepts or refuses. acquireNmspResource
 * frees the previous NMASResource before it makes the next, so at most one exists at a time.
 * Committed call-log events collect in a shared list and are serialized to JSON for the registered
 * listeners, and each CalllogSender uploads such data as a transaction of its own.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogSender;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.core.calllog.internal.Calllog;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Manager;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.ManagerListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud services of a {@link CloudConfig}: the transaction queue of {@link CloudServicesBase},
 * an {@link AccountManager} for the sessions, one NMSP resource per running command, and the call
 * log of the connection.
 */
class CloudServicesImpl extends CloudServicesBase implements Calllog {

    /**
     * Command and param names of the call-log upload transaction built in createCalllogSender.
     */
    private static final String CALLLOG_COMMAND = "NMT_CALLLOG_UPLOAD_CMD";
    private static final String CALLLOG_PARAM = "CALLLOG_DATA";

    private final NMTContext _context;
    private final CloudServicesConfig _config;
    private final AccountManager _accountManager;
    private final boolean _calllogEnabled;
    private final boolean _calllogFlushOnly;
    private final String _calllogRootId;
    /**
     * Events committed but not yet flushed; this list's monitor also guards _calllogListeners.
     */
    private final List<SessionEvent> _committedEvents = new ArrayList<SessionEvent>();
    private final List<CalllogManager.CalllogDataListener> _calllogListeners = new ArrayList<CalllogManager.CalllogDataListener>();
    private CloudServices.CloudServicesListener _listener;
    /**
     * Set only by the connection callbacks and by release; canStartTransaction and
     * getConnectionState read it.
     */
    private CloudServices.ConnectionState _state = CloudServices.ConnectionState.DISCONNECTED;
    private String _sessionId;
    private Manager _manager;
    /**
     * True once the gateway has reported a disconnect, until the next connect attempt clears it.
     */
    private boolean _refused;
    /**
     * The resource of the running command, or null.
     */
    private NMASResource _resource;
    private boolean _released;

    CloudServicesImpl(NMTContext context, CloudConfig cloudConfig, ThirdPartyLoginRetriever loginRetriever,
            boolean enableCalllog, MdsMessageListener mdsListener, NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
        Checker.checkArgForNull("context", context);
        Checker.checkArgForNull("cloudConfig", cloudConfig);
        _context = context;
        _config = new CloudServicesConfig(context, cloudConfig.appName, cloudConfig.gwHost, cloudConfig.gwPort,
                cloudConfig.asHost, cloudConfig.asPort, cloudConfig.nmaid, cloudConfig.appKey, cloudConfig.password,
                cloudConfig.deviceId, cloudConfig.recorderCodec, cloudConfig.playerCodec, cloudConfig.configs,
                cloudConfig.newCop);
        // The account manager stores its registration data through a file manager under the name
        // as_registration.
        _accountManager = new AccountManager(_config, context, loginRetriever, new FileManagerOem(context, "as_registration"));
        CalllogConfig calllogConfig = null;
        // If the list holds more than one CalllogConfig, the last one wins, because the loop does
        // not stop at the first.
        if (cloudConfig.configs != null) {
            for (NMTConfig c : cloudConfig.configs) {
                if (c instanceof CalllogConfig) {
                    calllogConfig = (CalllogConfig) c;
                }
            }
        }
        // Call logging is on if the caller asked for it or the list carries a CalllogConfig;
        // flush-only mode comes only from that config.
        _calllogEnabled = enableCalllog || calllogConfig != null;
        _calllogFlushOnly = calllogConfig != null && calllogConfig.flushOnly;
        // A new root id per instance, used as the parent id of every event this instance logs.
        _calllogRootId = UUID.randomUUID().toString();
        // Transactions added before the connection is made wait in the queue.
        connect();
    }

    /**
     * Connects through the NMSP client with the gateway address and the app id and key (the
     * password for a password login). Once the gateway refuses, queued transactions start and end
     * with the connection error their command gets; a later connect() tries again.
     */
    @Override
    public void connect() {
        // Posting to the main-thread handler means repeated connect() calls are handled one after
        // another on that thread.
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips after release, and while a manager exists that has not been refused; a
                // first call, or a call after a refusal, goes on.
                if (_released || (_manager != null && !_refused)) {
                    return;
                }
                _refused = false;
                // Masking keeps the low 16 bits, so a port value of -15536 becomes 50000.
                final String address = _config.gwHost() + ":" + (_config.gwPort() & 0xffff);
                // For a password login, the key is the password's bytes in the platform's default
                // charset; otherwise the app key is used as it is.
                byte[] key = _config.newCop() ? _config.password().getBytes() : _config.appKey();
                _manager = new Manager(_config.gwHost(), _config.gwPort() & 0xffff, _config.nmaid(), key, new ManagerListener() {
                    @Override
                    public void connected(String sessionId) {
                        // Callbacks that arrive after release change nothing.
                        if (!_released) {
                            _sessionId = sessionId;
                            _state = CloudServices.ConnectionState.CONNECTED;
                            Logger.debug(CloudServicesImpl.this, "Connected to " + address);
                            connectionStateChanged();
                        }
                    }

                    @Override
                    public void disconnected(short reason) {
                        if (!_released) {
                            // Setting _refused makes canStartTransaction return true, so waiting
                            // transactions start and get the connection error; it also lets the
                            // next connect() build a new manager.
                            _refused = true;
                            _state = CloudServices.ConnectionState.DISCONNECTED;
                            _sessionId = null;
                            Logger.error(CloudServicesImpl.this, "Connection to " + address + " failed, reason " + reason);
                            connectionStateChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void warmUp() {
        connect();
    }

    @Override
    public void release() {
        // The base class is released first; the flags set next make later connection callbacks and
        // acquireNmspResource do nothing.
        super.release();
        _released = true;
        _state = CloudServices.ConnectionState.DISCONNECTED;
        _sessionId = null;
        releaseNmspResource();
        _accountManager.release();
        // The listener is read now, so onReleaseCompleted goes to the one set at release time; it
        // is delivered through the main-thread handler rather than inside this call.
        final CloudServices.CloudServicesListener listener = _listener;
        if (listener != null) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReleaseCompleted();
                }
            });
        }
    }

    @Override
    public void releaseAndWait() {
        // Nothing of the release runs in the background, so it is done when release() returns.
        release();
    }

    @Override
    protected boolean canStartTransaction() {
        // A refused connection lets transactions start as well, so they end instead of waiting in
        // the queue.
        return !_released && (_state == CloudServices.ConnectionState.CONNECTED || _refused);
    }

    @Override
    protected CommandContext createCommandContext(Transaction transaction) {
        return new CommandContextImpl(this, null, _config, transaction);
    }

    @Override
    Object acquireNmspResource(ASSession session, Object listener) {
        // After release, no resource is made and null is returned.
        if (_released) {
            return null;
        }
        // Any earlier resource is freed first, so at most one exists at a time.
        releaseNmspResource();
        // With no session, or a session without a user id, the device's unique id is used as the
        // user.
        String user = (session != null && session.NuanceUserId != null) ? session.NuanceUserId : _config.uid();
        _resource = new NMASResource(_manager, user, _config.nmspRecorderCodec(), _config.nmspPlayerCodec(),
                (NMASResourceListener) listener);
        return _resource;
    }

    @Override
    void releaseNmspResource() {
        if (_resource != null) {
            _resource.freeResource();
            _resource = null;
        }
    }

    @Override
    AccountManager getAccountManager() {
        return _accountManager;
    }

    @Override
    public CloudServices.ConnectionState getConnectionState() {
        return _state;
    }

    @Override
    public String getSessionID() {
        return _sessionId;
    }

    @Override
    public String getClientID() {
        return _accountManager.getClientId();
    }

    @Override
    public String getUniqueID() {
        return _config.uid();
    }

    @Override
    public String getUserID() {
        String user = _accountManager.getUserId();
        // Before any session has been handed out, the device's unique id is returned.
        return user != null ? user : _config.uid();
    }

    @Override
    public NMTContext getContext() {
        return _context;
    }

    @Override
    public void setCloudServicesListener(CloudServices.CloudServicesListener listener) {
        _listener = listener;
    }

    @Override
    public void activateCalllogManager(CalllogManager calllogManager) {
        Checker.checkArgForNull("calllogManager", calllogManager);
        // The manager gets this object as its call-log implementation, so its calls land in the
        // methods below.
        calllogManager.attachCalllogImpl(this);
    }

    // ---- call log ------------------------------------------------------------------------------

    @Override
    public String getCalllogRootParentId() {
        return _calllogRootId;
    }

    @Override
    public SessionEventBuilder logAppEvent(String eventName, String refErn) {
        Checker.checkArgForNull("eventName", eventName);
        // With call logging off, no builder is made and the caller gets null.
        if (!_calllogEnabled) {
            return null;
        }
        com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder builder =
                new com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder(eventName, _calllogRootId,
                        refErn, new com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder.CommitListener() {
                            @Override
                            public void onCommitted(SessionEvent event) {
                                // Each event committed through a builder joins the pending list.
                                eventCommitted(event);
                            }
                        });
        return new CalllogSessionEventBuilderImpl(builder, false);
    }

    private void eventCommitted(SessionEvent event) {
        synchronized (_committedEvents) {
            _committedEvents.add(event);
        }
        // Unless flush-only is set, each commit is flushed at once, so listeners usually get a
        // batch holding just this event.
        if (!_calllogFlushOnly) {
            flushCallLogData();
        }
    }

    @Override
    public void flushCallLogData() {
        List<SessionEvent> events;
        List<CalllogManager.CalllogDataListener> listeners;
        // Events and listeners are copied and the list is cleared under the lock; serializing and
        // the listener calls then run without the lock, so a listener can commit or register
        // without blocking.
        synchronized (_committedEvents) {
            // With nothing pending, no listener is called.
            if (_committedEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<SessionEvent>(_committedEvents);
            _committedEvents.clear();
            listeners = new ArrayList<CalllogManager.CalllogDataListener>(_calllogListeners);
        }
        byte[] data;
        try {
            data = serialize(events);
        } catch (Exception e) {
            // The batch has already been taken off the list, so these events are not handed out
            // later.
            Logger.error(this, "Serializing the call log failed", e);
            return;
        }
        for (CalllogManager.CalllogDataListener l : listeners) {
            l.onCalllogDataGenerated(data);
        }
    }

    /** The events as a JSON array of {id, name, refs, values, remote}, in commit order. */
    private byte[] serialize(List<SessionEvent> events) throws JSONException, java.io.UnsupportedEncodingException {
        JSONArray array = new JSONArray();
        for (SessionEvent e : events) {
            JSONObject o = new JSONObject();
            o.put("id", e.getId());
            o.put("name", e.getName());
            o.put("refs", new JSONObject(e.getRefIds()));
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> v : e.getValues().entrySet()) {
                Object value = v.getValue();
                if (value instanceof byte[]) {
                    // Byte values become Base64 text without line breaks, so they fit in a JSON
                    // string.
                    value = android.util.Base64.encodeToString((byte[]) value, android.util.Base64.NO_WRAP);
                }
                values.put(v.getKey(), value);
            }
            o.put("values", values);
            o.put("remote", new JSONArray(e.getRemoteEvents()));
            array.put(o);
        }
        return array.toString().getBytes("UTF-8");
    }

    @Override
    public void registerCalllogDataListener(CalllogManager.CalllogDataListener listener) {
        Checker.checkArgForNull("listener", listener);
        // Uses the pending-list lock, so flushCallLogData copies a consistent listener list; a
        // listener added twice is called twice for each batch.
        synchronized (_committedEvents) {
            _calllogListeners.add(listener);
        }
    }

    @Override
    public CalllogSender createCalllogSender(final CalllogSender.SenderListener listener) {
        return new CalllogSender() {
            @Override
            public void send(final byte[] data) {
                Checker.checkArgForNull("data", data);
                final CalllogSender sender = this;
                // Each send uploads the data as a transaction of its own, with one data param and
                // a timeout of 30000.
                Transaction t = new Transaction(CALLLOG_COMMAND, null, new Transaction.Listener() {
                    @Override
                    public void onTransactionStarted(Transaction transaction) {
                    }

                    @Override
                    public void onTransactionProcessingStarted(Transaction transaction) {
                    }

                    @Override
                    public void onTransactionIdGenerated(String transactionId) {
                    }

                    @Override
                    public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal) {
                        // Any result, final or not, is reported as success along with the data
                        // sent.
                        if (listener != null) {
                            listener.onSuccess(sender, data);
                        }
                    }

                    @Override
                    public void onTransactionError(Transaction transaction, TransactionError error) {
                        if (listener != null) {
                            listener.onFailure(sender, data);
                        }
                    }
                }, 30000);
                t.addParam(new DataParam(CALLLOG_PARAM, data));
                t.finish();
                addTransaction(t, 0);
            }
        };
    }
}
