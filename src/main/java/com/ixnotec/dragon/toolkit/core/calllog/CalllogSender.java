package com.ixnotec.dragon.toolkit.core.calllog;

/**
 * Sends call-log data, as handed out to a {@link CalllogManager.CalllogDataListener}, to the cloud.
 */
public interface CalllogSender {

    interface SenderListener {
        /**
         * Both callbacks get the sender and the same data that was passed to send.
         */
        void onSuccess(CalllogSender sender, byte[] data);

        void onFailure(CalllogSender sender, byte[] data);
    }

    void send(byte[] data);
}
