package com.ixnotec.dragon.toolkit.audio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bluetooth SCO with a connected headset (Robolectric's Bluetooth and audio manager): initialize, connect and
 * disconnect audio as the SCO state broadcasts report it, lose the headset as its state broadcast reports it, release.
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

        manager.initialize(app, recorder(events));
        AudioTestUtil.waitFor(() -> events.size() == 2);
        manager.connectAudio();
        scoState(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        AudioTestUtil.waitFor(() -> events.size() == 3);
        int stream = manager.getPlaybackStream();
        manager.disconnectAudio();
        scoState(app, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        AudioTestUtil.waitFor(() -> events.size() == 4);
        // the headset's disconnect is broadcast before the profile proxy drops the device
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        AudioTestUtil.waitFor(() -> events.size() == 5);
        assertFalse(manager.isDeviceConnected());
        manager.release();
        AudioTestUtil.waitFor(() -> events.contains("released 0"));

        // closing the headset profile reports a release of its own, before the manager's
        assertEquals(Arrays.asList("initialized 0", "device connected 0", "audio connected 0", "audio disconnected 0",
                "device disconnected 2", "released 0"), events.subList(0, 6));
        assertEquals(6, stream); // AudioManager.STREAM_BLUETOOTH_SCO
    }

    /**
     * Initialized again right after a release (before the release is reported), the manager serves the new listener;
     * a connection aborted by a disconnect does not time out later over the next one.
     */
    @Test
    public void connectsAudioWhenInitializedRightAfterRelease() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        final List<String> before = new ArrayList<String>();
        final List<String> events = new ArrayList<String>();
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.initialize(app, recorder(before));
        AudioTestUtil.waitFor(() -> before.contains("initialized 0"));

        manager.release();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset); // released with the profile
        manager.initialize(app, recorder(events));
        AudioTestUtil.waitFor(() -> events.contains("initialized 0"));
        manager.connectAudio();
        manager.disconnectAudio();
        // SCO never came up, so no broadcast acknowledges the disconnect: it times out after 1 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        manager.connectAudio(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        scoState(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        AudioTestUtil.waitFor(() -> events.contains("audio connected 0"));
        manager.release();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> audio = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("audio")) {
                audio.add(event);
            }
        }
        assertEquals(Arrays.asList("audio connected 4", "audio disconnected 1", "audio connected 0"), audio);
    }

    private static BluetoothListener recorder(final List<String> events) {
        return new BluetoothListener() {
            public void onBluetoothInitialized(int status) { events.add("initialized " + status); }
            public void onBluetoothReleased(int status) { events.add("released " + status); }
            public void onAudioConnected(int status) { events.add("audio connected " + status); }
            public void onAudioDisconnected(int status) { events.add("audio disconnected " + status); }
            public void onDeviceConnected(int status) { events.add("device connected " + status); }
            public void onDeviceDisconnected(int status) { events.add("device disconnected " + status); }
        };
    }

    private static void scoState(Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }
}
