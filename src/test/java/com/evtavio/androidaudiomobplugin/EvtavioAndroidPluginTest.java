/*
 * Tests EvtavioAndroidPlugin.INSTANCE against Robolectric's shadowed system services. The
 * singleton outlives each test, so setUp builds a fresh activity, points
 * UnityPlayer.currentActivity at it and initializes the plug-in again. Each test then changes a
 * service through its shadow or directly and checks that the plug-in's answer follows the change.
 */
package com.evtavio.androidaudiomobplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EvtavioAndroidPluginTest {
    private Activity activity;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The test sets and reads the media stream through this manager to compare it with the
        // plug-in.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Runs before every test so that a flag cleared by the volume test does not carry over.
        EvtavioAndroidPlugin.INSTANCE.initializeAndroidPlugin();
    }

    @Test
    public void volumeIsFullAndUnsetBeforeInitializationThenFollowsTheMediaVolume() throws Exception {
        // The game's process starts with the plug-in not yet initialized.
        Field initialized = EvtavioAndroidPlugin.class.getDeclaredField("isAndroidPluginInitialized");
        initialized.setAccessible(true);
        // A null target works only because the flag is static; false returns the plug-in to its
        // state before initialization.
        initialized.setBoolean(null, false);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stream is at 0, so a reported 1.0 can come only from the uninitialized default and
        // not from the device.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertEquals(1.0f, EvtavioAndroidPlugin.INSTANCE.getVolume(), 0f);
        EvtavioAndroidPlugin.INSTANCE.setVolume(0.5f);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        EvtavioAndroidPlugin.INSTANCE.initializeAndroidPlugin();
        // Once initialized, the volume follows the stream: 0 / max = 0.
        assertEquals(0f, EvtavioAndroidPlugin.INSTANCE.getVolume(), 0f);
        EvtavioAndroidPlugin.INSTANCE.setVolume(0.5f);
        assertEquals(Math.round(0.5f * max), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With a maximum of 15, 0.5 becomes step 8 and reads back as 8/15, about 0.533, not 0.5;
        // the tolerance covers float division.
        assertEquals((float) Math.round(0.5f * max) / max, EvtavioAndroidPlugin.INSTANCE.getVolume(), 1e-6f);
    }

    @Test
    public void audioFocusIsRequestedForMediaAndAbandonedWithTheSameListener() {
        EvtavioAndroidPlugin.INSTANCE.requestAudioFocus();
        // Robolectric records the last focus request; its listener is kept to compare with the one
        // passed when abandoning.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        assertNotNull(listener);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audioManager).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        EvtavioAndroidPlugin.INSTANCE.abandonAudioFocus();
        // Focus is released by listener identity, so the plug-in must pass the same object both
        // times.
        assertSame(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void headphonesAreConnectedOnlyWithAHeadphoneOutput() {
        // The list is replaced with a built-in speaker only, which must not count.
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertFalse(EvtavioAndroidPlugin.INSTANCE.areHeadphonesConnected());

        // The headphones join the speaker; one matching output among several is enough.
        shadowOf(audioManager).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        assertTrue(EvtavioAndroidPlugin.INSTANCE.areHeadphonesConnected());
    }

    @Test
    public void advertisingIdIsEmptyUntilTheFetchEndsThenTheServicesId() throws Exception {
        assertEquals("", EvtavioAndroidPlugin.INSTANCE.getAdvertisingId());
        assertFalse(EvtavioAndroidPlugin.INSTANCE.getAdvertisingIdFetchCompleted());

        EvtavioAndroidPlugin.INSTANCE.fetchAdvertisingIdAsync();
        // Polls up to 100 times, 20 ms apart, about two seconds, for the background fetch.
        for (int i = 0; i < 100 && !EvtavioAndroidPlugin.INSTANCE.getAdvertisingIdFetchCompleted(); i++) {
            Thread.sleep(20);
        }
        assertTrue(EvtavioAndroidPlugin.INSTANCE.getAdvertisingIdFetchCompleted());
        // The expected id comes from calling the same client directly with the activity.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), EvtavioAndroidPlugin.INSTANCE.getAdvertisingId());
    }

    @Test
    public void deviceFactsComeFromTheTelephonyAndConnectivityServices() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", EvtavioAndroidPlugin.INSTANCE.getCarrierName());
        assertEquals(Build.MODEL, EvtavioAndroidPlugin.INSTANCE.getDeviceModel());

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to the network that is active now, which is the one the
        // plug-in looks up.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);
        assertEquals("WiFi", EvtavioAndroidPlugin.INSTANCE.getNetworkType());

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Replacing the capabilities on the same network is enough to change the answer.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), cellular);
        assertEquals("Cellular", EvtavioAndroidPlugin.INSTANCE.getNetworkType());

        shadowOf(connectivityManager).setDefaultNetworkActive(false);
        // "None" is the answer NetworkUtils gives when there is no active network.
        assertEquals("None", EvtavioAndroidPlugin.INSTANCE.getNetworkType());
    }

    @Test
    public void storedValuesAreReadFromTheDefaultPreferences() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("level", 7).putString("player", "Ann").commit();

        assertTrue(EvtavioAndroidPlugin.INSTANCE.hasSharedPreferenceValue("level"));
        assertEquals(7, EvtavioAndroidPlugin.INSTANCE.readSharedPreferenceIntValue("level"));
        assertEquals("Ann", EvtavioAndroidPlugin.INSTANCE.readSharedPreferenceStringValue("player"));
        assertFalse(EvtavioAndroidPlugin.INSTANCE.hasSharedPreferenceValue("absent"));
        assertEquals(-1, EvtavioAndroidPlugin.INSTANCE.readSharedPreferenceIntValue("absent"));
        assertEquals("", EvtavioAndroidPlugin.INSTANCE.readSharedPreferenceStringValue("absent"));
    }
}
