/*
 * Wraps the AudioManager for the media stream. SetAudioManager must run first: every other method
 * uses the manager it stores and throws NullPointerException without it.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Reads and sets the media volume, takes and gives back audio focus for media, and tells whether
 * headphones are connected.
 */
public class AudioController {
    private AudioManager audioManager;
    /**
     * One final do-nothing listener, so abandoning passes the very object that the focus request
     * registered; the system matches the two by listener.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> { };

    public void SetAudioManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The media volume as a fraction of its max, from 0 to 1.
     */
    public float GetDeviceVolume() {
        // Float division: 7 of 15 gives about 0.467, where integer division would give 0.
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets the media volume to that fraction of its max, rounded to the nearest step.
     */
    public void SetDeviceVolume(float volume) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For 0.5 and a maximum of 15, Math.round(7.5) gives step 8; flag 0 asks for no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * maxVolume), 0);
    }

    public void RequestAudioFocus() {
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void AbandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    /**
     * True when a wired headset or headphones, a USB headset or a Bluetooth A2DP output is
     * connected.
     */
    public boolean GetHeadphonesConnectedState() {
        // Returns at the first matching output; with no outputs the answer is false.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
