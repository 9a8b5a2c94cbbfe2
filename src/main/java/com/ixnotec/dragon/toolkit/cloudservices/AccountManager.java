package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the sessions commands are sent with. The app-key login needs no authentication server,
 * so its session is given at once; the password login registers the device with the
 * authentication server once, then asks it for a session for the current third-party login.
 */
class AccountManager {

    private final CloudServicesConfig _config;
    private final NMTContext _context;
    private final CloudServices.ThirdPartyLoginRetriever _loginRetriever;
    private final FileManager _fileManager;
    /**
     * These listeners asked before the registration existed, and they are answered together when
     * it succeeds or fails.
     */
    private final List<ASSession.SessionListener> _waiting = new ArrayList<ASSession.SessionListener>();
    private ASRegistration _registration;
    private ASSession _lastSession;
    private boolean _released;

    AccountManager(CloudServicesConfig config, NMTContext context, CloudServices.ThirdPartyLoginRetriever loginRetriever,
            FileManager fileManager) {
        _config = config;
        _context = context;
        _loginRetriever = loginRetriever;
        _fileManager = fileManager;
    }

    void getSession(final ASSession.SessionListener listener) {
        if (!_config.newCop()) {
            // The app key is the credential: the session is the device's own and never expires.
            _lastSession = new ASSession(null, null, _config.uid(), Long.MAX_VALUE);
            listener.onGetSessionSucceeded(_lastSession);
            return;
        }
        synchronized (this) {
            if (_registration == null) {
                // Only the first listener to wait starts a registration; later ones queue behind
                // it and are answered by its callbacks.
                _waiting.add(listener);
                if (_waiting.size() > 1) {
                    return;
                }
            }
        }
        // This point is reached either with the registration already set or by the first waiter,
        // which goes on to register.
        if (_registration != null) {
            requestSession(_registration, listener);
            return;
        }
        SSLConfig ssl = sslConfig();
        // ASRegistration hands these three values to the HTTP utility as its self-signed
        // certificate switch and the expected certificate's summary and data.
        ASRegistration.newRegistration(_config.nmaid(), _config.password(), _config.uid(), _config.platform(),
                // The config keeps the port in a short; its low 16 bits are the whole port.
                _config.asHost(), _config.asPort() & 0xffff, new ASRegistration.RegistrationListener() {
                    @Override
                    public void onNewRegistrationSucceeded(ASRegistration reg) {
                        List<ASSession.SessionListener> waiting;
                        synchronized (AccountManager.this) {
                            // After release(), a registration that arrives late is released at
                            // once instead of being kept.
                            if (_released) {
                                reg.release();
                                return;
                            }
                            _registration = reg;
                            // The listeners are copied and answered outside the lock, so a
                            // listener that calls getSession() again sees the stored registration.
                            waiting = new ArrayList<ASSession.SessionListener>(_waiting);
                            _waiting.clear();
                        }
                        for (ASSession.SessionListener l : waiting) {
                            requestSession(reg, l);
                        }
                    }

                    @Override
                    public void onNewRegistrationFailed(ASError err) {
                        List<ASSession.SessionListener> waiting;
                        synchronized (AccountManager.this) {
                            // Emptying the queue means the next getSession() starts a fresh
                            // registration.
                            waiting = new ArrayList<ASSession.SessionListener>(_waiting);
                            _waiting.clear();
                        }
                        Logger.error(AccountManager.this, "Registration failed: " + err);
                        for (ASSession.SessionListener l : waiting) {
                            l.onGetSessionFailed(err);
                        }
                    }
                }, false, _fileManager, ssl != null && ssl.enableSelfSignedCert, ssl == null ? null : ssl.certSummary,
                ssl == null ? null : ssl.certData, _context);
    }

    private void requestSession(ASRegistration reg, final ASSession.SessionListener listener) {
        // The login is fetched again for every session, so a changed third-party login is picked
        // up.
        ThirdPartyLogin login = (_loginRetriever == null) ? null : _loginRetriever.fetchThirdPartyLogin();
        reg.getSession(login, new ASSession.SessionListener() {
            @Override
            public void onGetSessionSucceeded(ASSession session) {
                // The session is kept so that getUserId() reports the user of this session.
                _lastSession = session;
                listener.onGetSessionSucceeded(session);
            }

            @Override
            public void onGetSessionFailed(ASError error) {
                listener.onGetSessionFailed(error);
            }
        });
    }

    /**
     * The first SSLConfig in the list wins; null means there is none.
     */
    private SSLConfig sslConfig() {
        if (_config.configs() != null) {
            for (NMTConfig c : _config.configs()) {
                if (c instanceof SSLConfig) {
                    return (SSLConfig) c;
                }
            }
        }
        return null;
    }

    String getClientId() {
        return _registration == null ? null : _registration.getClientId();
    }

    /** The user of the last session handed out, or null before the first one. */
    String getUserId() {
        return _lastSession == null ? null : _lastSession.NuanceUserId;
    }

    /**
     * This is synchronized with the registration callback, so a release cannot overlap a
     * registration being stored.
     */
    synchronized void release() {
        _released = true;
        if (_registration != null) {
            _registration.release();
            _registration = null;
        }
    }
}
