/*
 * Checks the cloud service's connection life cycle and transaction queue. It covers connecting on
 * its own, running queued transactions by priority, cancelling what remains on release, refusing
 * bad configurations with a connection error, and the impersonator's empty results. The helper tx
 * builds finished transactions whose listener writes start names and ends into lists the test
 * reads.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /** A transaction that records its start under its name and its end (result or error). */
    private static Transaction tx(String command, final String name, final List<String> started,
            final List<Object> ends, boolean enabled) {
        // started gets names in start order; ends gets the result or error objects in end order.
        Transaction t = new Transaction(command, null, new Transaction.Listener() {
            public void onTransactionStarted(Transaction transaction) { started.add(name); }
            public void onTransactionProcessingStarted(Transaction transaction) { }
            public void onTransactionIdGenerated(String id) { }
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal) { ends.add(result); }
            public void onTransactionError(Transaction transaction, TransactionError error) { ends.add(error); }
        }, 5000, enabled);
        t.finish();
        return t;
    }

    @Test
    public void connectsAndRunsQueuedTransactionsByPriorityThenReleaseCancelsTheRest() {
        final CloudServices cloud = CloudTestSupport.cloud("queue-user", false);
        waitFor(() -> cloud.getConnectionState() == CloudServices.ConnectionState.CONNECTED);
        assertNotNull(cloud.getSessionID());

        final List<String> started = new ArrayList<String>();
        final List<Object> ends = new ArrayList<Object>();
        // The disabled head holds the queue, so the two behind it are ordered by priority.
        Transaction head = tx("NCS_DELETE_DATA_CMD", "head", started, ends, false);
        // With the head queued at priority 10 but disabled, low (1) and high (5) wait behind it,
        // and the count of 3 shows all three are held.
        cloud.addTransaction(head, 10);
        cloud.addTransaction(tx("NCS_DELETE_DATA_CMD", "low", started, ends, true), 1);
        cloud.addTransaction(tx("NCS_DELETE_DATA_CMD", "high", started, ends, true), 5);
        assertEquals(3, cloud.getTransactionCount());
        // Enabling the head releases the queue, and the expected start order head, high, low shows
        // that a larger priority number runs first.
        head.enable();
        waitFor(() -> ends.size() == 3);
        assertEquals(Arrays.asList("head", "high", "low"), started);
        assertEquals("success", ((TransactionResult) ends.get(2)).getContents().getString("status").value);

        cloud.addTransaction(tx("NCS_DELETE_DATA_CMD", "never", started, ends, false), 1);
        // release is checked without waiting: the disabled transaction's cancel error has to be in
        // ends, and the state has to be DISCONNECTED, by the time it returns.
        cloud.release();
        assertEquals(TransactionError.TYPE_CANCEL, ((TransactionError) ends.get(3)).getType());
        assertEquals(CloudServices.ConnectionState.DISCONNECTED, cloud.getConnectionState());
    }

    @Test
    public void aWrongGatewayOrAMissingAppKeyIsRefusedWithAConnectionError() {
        // The first config names a host under the reserved .invalid domain, which cannot resolve;
        // the second has an empty app key. Both are expected to fail the transaction with
        // TYPE_CONNECTION.
        for (CloudConfig config : new CloudConfig[] {
                new CloudConfig.Builder("gateway.invalid", 1, "CloudTest", new byte[] { 7 }, AudioType.PCM_16k, AudioType.PCM_16k).build(),
                new CloudConfig.Builder("localhost", 4443, "CloudTest", new byte[0], AudioType.PCM_16k, AudioType.PCM_16k).build() }) {
            CloudServices cloud = CloudServices.createCloudServices(CloudTestSupport.context(), config);
            final List<Object> ends = new ArrayList<Object>();
            cloud.addTransaction(tx("NCS_DELETE_DATA_CMD", "t", new ArrayList<String>(), ends, true), 1);
            waitFor(() -> ends.size() == 1);
            assertEquals(TransactionError.TYPE_CONNECTION, ((TransactionError) ends.get(0)).getType());
            assertEquals(CloudServices.ConnectionState.DISCONNECTED, cloud.getConnectionState());
            cloud.release();
        }
    }

    @Test
    public void impersonatorConnectsByItselfAndEndsEveryTransactionWithoutAResult() {
        // No config is given, yet the impersonator reaches CONNECTED without help.
        final CloudServices cloud = CloudServices.createCloudImpersonator();
        waitFor(() -> cloud.getConnectionState() == CloudServices.ConnectionState.CONNECTED);
        final List<String> started = new ArrayList<String>();
        final List<Object> ends = new ArrayList<Object>();
        Transaction t = tx("ANY_CMD", "t", started, ends, true);
        t.addParam(new DictionaryParam("REQUEST_INFO", new Data.Dictionary()));
        cloud.addTransaction(t, 1);
        waitFor(() -> ends.size() == 1);
        // The only end recorded is null, so the listener got no result contents.
        assertNull(ends.get(0));
        cloud.release();
    }
}
