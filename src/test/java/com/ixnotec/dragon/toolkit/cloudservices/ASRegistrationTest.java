/*
 * Checks that a third-party password login first registers the device with LocalAuthServer over
 * HTTPS and then runs a command in the session that login opens. The client and user ids are
 * compared with the server's own hash of the device and of provider plus user name, so they show
 * which credentials reached each endpoint.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ASRegistrationTest {

    @Test
    public void passwordLoginRegistersOverHttpsAndRunsTheCommandInTheLoginsSession() throws Exception {
        LocalAuthServer server = new LocalAuthServer("app-password");
        try {
            CloudConfig config = new CloudConfig.Builder("localhost", 4443, "localhost", server.port(), "nmaid-1",
                    "app-password", AudioType.PCM_16k, AudioType.PCM_16k).setDeviceId("device-1").allowSslSelfSigned()
                    .build();
            CloudServices cloud = CloudServices.createCloudServices(CloudTestSupport.context(), config,
                    new CloudServices.ThirdPartyLoginRetriever() {
                        public ThirdPartyLogin fetchThirdPartyLogin() {
                            return new ThirdPartyLogin("facebook", "alice", "fb-token");
                        }
                    });
            final List<Object> out = new ArrayList<Object>();
            new CloudSimpleCommand(cloud, "NCS_DELETE_ALL_USER_DATA_CMD", null).send(new CloudSimpleCommand.Listener() {
                public void onSuccess(TransactionResult result) { out.add(result); }
                public void onError(TransactionError error) { out.add(error); }
            });
            // The single listener call is awaited; a registration or login failure would show up
            // here as a TransactionError.
            waitFor(() -> out.size() == 1);
            assertTrue(out.get(0) instanceof TransactionResult);
            assertEquals("client-" + LocalAuthServer.hash("nmaid-1/device-1"), cloud.getClientID());
            assertEquals("user-" + LocalAuthServer.hash("facebook:alice"), cloud.getUserID());
            cloud.release();
        } finally {
            server.stop();
        }
    }
}
