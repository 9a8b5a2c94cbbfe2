package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.nmsp.client.sdk.components.general.ResourceUtil;

/**
 * Manages the connection to the cloud services and the queue of transactions sent to it.
 */
public abstract class CloudServices {

    /**
     * Use IMEI for unique device identifier
     */
    public static final int BM_IMEI = 0x0001;

    /**
     * Use serial number for unique device identifier
     */
    public static final int BM_SERIAL = 0x0002;

    /**
     * Use Mac address for unique device identifier
     */
    public static final int BM_MAC = 0x0004;

    /**
     * Use Android ID for unique device identifier
     */
    public static final int BM_ANDROIDID = 0x0008;

    /**
     * Use all possible information for unique device identifier
     */
    public static final int BM_ALL = BM_IMEI | BM_SERIAL | BM_MAC | BM_ANDROIDID;

    /**
     * Retrieves a unique ID for the device.
     * 
     * @param flag
     *            OR of one or more of the values listed above (BM_XXX)
     * @return A unique device id.
     */
    public static final String getNuanceID(final NMTContext context, int flag) {
        // flag is a bitwise OR of BM_ values, e.g. BM_IMEI | BM_MAC is 0x0005.
        return ResourceUtil.getNuanceID(context.getNativeContext(), flag);
    }

    /**
     * Retrieves a unique ID for the device.
     * 
     * @param context
     *            Framework context associated with your cloud service login.
     * @return A unique device id.
     */
    public static final String getNuanceID(final NMTContext context) {
        return ResourceUtil.getNuanceID(context.getNativeContext());
    }

    /**
     * The most complete factory; the shorter overloads below pass false for calllog, null for the
     * listener and null for the handler.
     */
    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig,
            final ThirdPartyLoginRetriever loginRetriever, final boolean enableCalllog,
            final MdsMessageListener mdsListener, final NMTHandler mainThreadHandler) {
        // A null mainThreadHandler is accepted; the base class then creates its own handler.
        return new CloudServicesImpl(context, cloudConfig, loginRetriever, enableCalllog, mdsListener, mainThreadHandler);
    }

    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig,
            final ThirdPartyLoginRetriever loginRetriever, final boolean enableCalllog,
            final MdsMessageListener mdsListener) {
        return createCloudServices(context, cloudConfig, loginRetriever, enableCalllog, mdsListener, null);
    }

    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig,
            final ThirdPartyLoginRetriever loginRetriever, final boolean enableCalllog) {
        return createCloudServices(context, cloudConfig, loginRetriever, enableCalllog, null);
    }

    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig,
            final ThirdPartyLoginRetriever loginRetriever, final MdsMessageListener mdsListener) {
        return createCloudServices(context, cloudConfig, loginRetriever, false, mdsListener);
    }

    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig,
            final ThirdPartyLoginRetriever loginRetriever) {
        return createCloudServices(context, cloudConfig, loginRetriever, false);
    }

    public static final CloudServices createCloudServices(final NMTContext context, final CloudConfig cloudConfig) {
        return createCloudServices(context, cloudConfig, null);
    }

    /**
     * Creates a dummy instance of {@link CloudServices}.
     * 
     * @return A dummy instance of {@link CloudServices}.
     */
    public static final CloudServices createCloudImpersonator() {
        return new CloudServicesImpersonator();
    }

    /**
     * Supplies a third-party login on demand when the service asks for one.
     */
    public interface ThirdPartyLoginRetriever {
        ThirdPartyLogin fetchThirdPartyLogin();
    }

    /**
     * The connection states of the cloud services.
     */
    public enum ConnectionState {
        /**
         * Connected and ready for use.
         */
        CONNECTED,
        /**
         * Not connected.
         */
        DISCONNECTED
    }

    /**
     * Listener notified when a release has completed.
     */
    public interface CloudServicesListener {
        /**
         * Invoked when a release() has finished cleaning up.
         */
        public void onReleaseCompleted();
    }

    /**
     * Receives MDS messages; it has an effect only when MDS messages are enabled in the config.
     */
    public interface MdsMessageListener {
        public void onMessageReceived(int command, Data.Dictionary payload);
    }

    /**
     * Releases the cloud service resources.
     */
    public abstract void release();

    /**
     * Releases the cloud service resources and blocks until done.
     */
    public abstract void releaseAndWait();

    /**
     * Logs into the cloud and establishes connectivity.
     */
    public abstract void connect();

    /**
     * Prepares the connection to the cloud ahead of use.
     */
    public abstract void warmUp();

    /**
     * Retrieve the client's current connection state.
     * 
     * @return Current connection state.
     */
    public abstract ConnectionState getConnectionState();

    /**
     * Retrieve the session ID of the client's connection to the back-end services.
     * 
     * @return The session ID.
     */
    public abstract String getSessionID();

    /**
     * Retrieve the Client Id used for this session.
     * 
     * @return Current Client ID.
     */
    public abstract String getClientID();

    /**
     * Retrieve the unique ID of the device.
     * 
     * @return The device ID.
     */
    public abstract String getUniqueID();

    /**
     * Retrieve the user ID associated with your cloud service login.
     * 
     * @return The associated user ID.
     */
    public abstract String getUserID();

    /**
     * Adds a new transaction to the transaction queue.
     */
    public abstract void addTransaction(final Transaction transaction, int priority);

    /**
     * Counts queued transactions plus the running one, if any.
     */
    public abstract int getTransactionCount();

    /**
     * Returns null when no transaction is running.
     */
    public abstract Transaction currentTransaction();

    public abstract NMTContext getContext();

    public abstract NMTHandler getMainThreadHandler();

    public abstract void setCloudServicesListener(CloudServicesListener listener);

    public abstract void activateCalllogManager(final CalllogManager calllogManager);

    /**
     * Package-private hooks used by other classes in this package to manage the NMSP resource and
     * accounts.
     */
    abstract void releaseNmspResource();

    abstract Object acquireNmspResource(ASSession session, Object listener);

    abstract AccountManager getAccountManager();
}
