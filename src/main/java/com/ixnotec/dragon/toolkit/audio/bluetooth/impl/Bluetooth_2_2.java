/*
 * Tracks a Bluetooth headset's connection and SCO audio state, and reports each as 1 or 0 to
 * mListener. Headset state is read once from the BluetoothHeadsetLegacy when its service connects.
 * After that it is updated from ACTION_STATE_CHANGED broadcasts, and audio state from AudioManager
 * SCO broadcasts, both handled by the single receiver that createFilter matches. When
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH is set, SCO is never started or stopped, and
 * playback uses the music stream. close() unregisters the receiver and releases the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/**
 * Bluetooth implementation for devices which run OS 2.2 (Froyo).
 */
@SuppressWarnings("deprecation")
class Bluetooth_2_2 extends Bluetooth {
  private BluetoothHeadsetLegacy mHeadset;
  private AudioManager mAudioManager;
  private BluetoothHeadsetLegacy.ServiceListener mServiceListener;

  private BroadcastReceiver mStateReceiver;

  public Bluetooth_2_2(Context context, HeadsetStateListener listener) {
    super(context, listener);

    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    LOGD("Bluetooth 2.2 created");
  }

  @Override
  public int getHeadsetState() {
    // Uses the same 1/0 encoding that is passed to onConnectionStateChanged.
    return mHeadsetConnected? 1 : 0;
  }

  @Override
  public int getAudioState() {
    return mAudioConnected? 1 : 0;
  }

  @Override
  public int getPlaybackStream() {
    // Follows the same flag as startBluetoothSco: if SCO is skipped, audio goes out on the music
    // stream instead of the voice call stream.
    int playbackStream = AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH ? Audio.MUSIC_STREAM : Audio.VOICE_CALL_STREAM;

    LOGD("Bluetooth 2.2 playback stream = " + (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH ? "MUSIC_STREAM" : "VOICE_CALL_STREAM"));
    return playbackStream;
  }

  @Override
  public int getRecordingSource() {
    return Audio.DEFAULT_AUDIO_SOURCE;
  }

  @Override
  public boolean startBluetoothSco() {
    // With the flag set, nothing is started, but true is still returned.
    if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
      mAudioManager.startBluetoothSco();
    }
    return true;
  }

  @Override
  public void stopBluetoothSco() {
    if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
      mAudioManager.stopBluetoothSco();
    }
  }

  @Override
  public void close() {
    // The flag makes a second close() skip unregisterReceiver, which throws
    // IllegalArgumentException for a receiver that is not registered.
    if (mStateReceiverRegistered) {
      mStateReceiverRegistered = false;
      mContext.unregisterReceiver(mStateReceiver);
    }

    if (mHeadset != null) {
      // Close failures are swallowed so that mHeadset is still cleared.
      try {
        mHeadset.close();
      } catch (Throwable t) {
        // Ignore
      }
      mHeadset = null;
    }
  }

  @Override
  public String[] getBondedDevices() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null) {
      // No adapter and no bonded set both give null, not an empty array.
      return null;
    }

    final Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
    if (bondedDevices == null) {
      return null;
    }

    // Sized from the set, and each device fills one slot. For example, a named headset plus one
    // unnamed device gives {name, address}.
    final String[] devices = new String[bondedDevices.size()];

    int i = 0;
    for (BluetoothDevice device : bondedDevices) {
      String deviceName = device.getName();
      if (deviceName == null) {
        deviceName = device.getAddress();
      }

      devices[i++] = deviceName;
    }

    return devices;
  }

  private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
    // Created once and reused, so every headset built by createHeadset shares one listener.
    if (mServiceListener == null) {
      mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
        @Override
        public void onServiceConnected() {
          LOGD("BluetoothHeadset service connected mHeadset = " + String.valueOf(mHeadset));

          // When mHeadset is null, as it is after close(), the listener hears false and
          // mServiceConnected is left unchanged.
          if (mHeadset == null) {
            if (mListener != null) {
              mListener.onServiceConnected(false);
            }
            return;
          }

          mServiceConnected = true;
          // Seeds the state that later broadcasts compare against, and reports it at once after
          // onServiceConnected(true).
          mHeadsetConnected = (mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED);

          if (mListener != null) {
            mListener.onServiceConnected(true);
            mListener.onConnectionStateChanged(getHeadsetState());
          }
        }

        @Override
        public void onServiceDisconnected() {
          LOGD("BluetoothHeadset service disconnected");

          if (mListener != null) {
            mListener.onServiceDisconnected();
          }
          // The listener is told before the flag is cleared.
          mServiceConnected = false;
        }
      };
    }
    return mServiceListener;
  }

  @Override
  protected BroadcastReceiver getStateReceiver() {
    if (mStateReceiver == null) {
      mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();
          if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
            // A missing extra gives -1, which counts as disconnected.
            final int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
            LOGD("Bluetooth state changed: " + state);

            boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
            // Only real changes are reported, so repeated broadcasts with the same state give no
            // callback.
            if (mHeadsetConnected != connected) {
              mHeadsetConnected = connected;
              if (mListener != null) {
                mListener.onConnectionStateChanged(getHeadsetState());
              }
            }
          } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
            final int audioState  = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            LOGD("Bluetooth audio state changed: " + audioState);

            // SCO audio states: 1 connected, 0 disconnected, -1 error; any other state is ignored
            if (audioState == 1 || audioState == 0 || audioState == -1) {
              // An error (-1) counts as disconnected and clears mAudioConnected.
              boolean connected = audioState == 1;
              if (mAudioConnected != connected) {
                mAudioConnected = connected;
                if (mListener != null) {
                  mListener.onAudioStateChanged(getAudioState());
                }
              }
            }
          }
        }
      };
    }
    return mStateReceiver;
  }

  @Override
  protected IntentFilter createFilter() {
    // Covers exactly the two actions that onReceive handles.
    IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
    return filter;
  }

  @Override
  protected void createHeadset() {
    // Replaces any earlier headset reference without closing it.
    mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
  }
}
