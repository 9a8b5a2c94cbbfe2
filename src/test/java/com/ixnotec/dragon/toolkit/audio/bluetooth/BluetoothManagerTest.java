package com.ixnotec.dragon.toolkit.audio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bluetooth SCO with a connected headset (Robolectric's Bluetooth and audio manager): initialize, connect and
 * disconnect audio as the SCO state broadcasts report it, release.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    @Test
    public void connectsAndDisconnectsScoAudioOfTheConnectedHeadset() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        final List<String> events = new ArrayList<String>();
        BluetoothManager manager = BluetoothManager.getInstance();

        manager.initialize(app, new BluetoothListener() {
            public void onBluetoothInitialized(int status) { events.add("initialized " + status); }
            public void onBluetoothReleased(int status) { events.add("released " + status); }
            public void onAudioConnected(int status) { events.add("audio connected " + status); }
            public void onAudioDisconnected(int status) { events.add("audio disconnected " + status); }
            public void onDeviceConnected(int status) { events.add("device connected " + status); }
            public void onDeviceDisconnected(int status) { events.add("device disconnected " + status); }
        });
        AudioTestUtil.waitFor(() -> events.size() == 2);
        manager.connectAudio();
        scoState(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        AudioTestUtil.waitFor(() -> events.size() == 3);
        int stream = manager.getPlaybackStream();
        manager.disconnectAudio();
        scoState(app, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        AudioTestUtil.waitFor(() -> events.size() == 4);
        manager.release();
        AudioTestUtil.waitFor(() -> events.contains("released 0"));

        // closing the headset profile reports a release of its own, before the manager's
        assertEquals(Arrays.asList("initialized 0", "device connected 0", "audio connected 0", "audio disconnected 0",
                "released 0"), events.subList(0, 5));
        assertEquals(6, stream); // AudioManager.STREAM_BLUETOOTH_SCO
    }

    private static void scoState(Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }
}
