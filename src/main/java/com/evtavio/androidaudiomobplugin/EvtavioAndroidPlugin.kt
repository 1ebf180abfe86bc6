/*
 * Exposes device audio, advertising ID, network and shared-preference queries as one Kotlin
 * singleton that Unity code can call, with each method delegating to a helper object.
 * initializeAndroidPlugin must run first: it creates the four helpers and hands the audio
 * controller the current Unity activity's application context. The volume and audio-focus calls
 * check the initialization flag. The remaining methods read the lateinit helpers directly and pass
 * that same application context on each call.
 */
package com.evtavio.androidaudiomobplugin

import android.annotation.SuppressLint
import com.unity3d.player.UnityPlayer

object EvtavioAndroidPlugin {
    private const val EVTAVIO_PREFIX = "Evtavio"
    private const val UNKNOWN_VALUE = "Unknown"

    private lateinit var audioControllerReference: AudioController

    private lateinit var advertisingIdUtilsReference: AdvertisingIdUtils

    private lateinit var networkUtilsReference: NetworkUtils

    private lateinit var sharedPreferenceUtils: SharedPreferenceUtils

    /**
     * Set only at the end of initializeAndroidPlugin and never cleared, so the gated calls always
     * find every helper assigned.
     */
    private var isAndroidPluginInitialized = false

    val volume: Float
        get() {
            return if (isAndroidPluginInitialized) {
                audioControllerReference.GetDeviceVolume()
            } else {
                // Full volume is reported until the plugin has been initialized
                1.0f
            }
        }

    fun setVolume(volume: Float) {
        // Before initialization the request is silently dropped rather than throwing.
        if (!isAndroidPluginInitialized)
            return

        audioControllerReference.SetDeviceVolume(volume)
    }

    fun requestAudioFocus() {
        if (!isAndroidPluginInitialized)
            return

        audioControllerReference.RequestAudioFocus()
    }

    fun abandonAudioFocus() {
        if (!isAndroidPluginInitialized)
            return

        audioControllerReference.AbandonAudioFocus()
    }

    /**
     * This method is not gated, so reading the lateinit field before initializeAndroidPlugin
     * throws UninitializedPropertyAccessException.
     */
    fun areHeadphonesConnected(): Boolean {
        return audioControllerReference.GetHeadphonesConnectedState()
    }

    fun fetchAdvertisingIdAsync() {
        advertisingIdUtilsReference.fetchAdvertisingIdAsync(UnityPlayer.currentActivity.applicationContext)
    }

    fun getAdvertisingId(): String {
        return advertisingIdUtilsReference.getAdvertisingIdString()
    }

    fun getAdvertisingIdFetchCompleted(): Boolean {
        return advertisingIdUtilsReference.isFetchComplete()
    }

    fun getCarrierName(): String {
        return networkUtilsReference.getCarrierName(UnityPlayer.currentActivity.applicationContext)
    }

    fun getDeviceModel(): String {
        return networkUtilsReference.getDeviceModel()
    }

    /**
     * This only suppresses lint's MissingPermission check; no permission is requested here.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(): String {
        return networkUtilsReference.getNetworkType(UnityPlayer.currentActivity.applicationContext)
    }

    fun hasSharedPreferenceValue(key: String): Boolean {
        return sharedPreferenceUtils.HasSharedPreferenceValue(
            key,
            UnityPlayer.currentActivity.applicationContext
        )
    }

    /**
     * Calling this again replaces all four helpers with fresh instances.
     */
    fun initializeAndroidPlugin() {
        audioControllerReference = AudioController()
        advertisingIdUtilsReference = AdvertisingIdUtils()
        networkUtilsReference = NetworkUtils()
        sharedPreferenceUtils = SharedPreferenceUtils()
        audioControllerReference.SetAudioManager(UnityPlayer.currentActivity.applicationContext)
        // The flag is set last, so the gated methods never run against a controller whose audio
        // manager is not yet set.
        isAndroidPluginInitialized = true
    }

    fun readSharedPreferenceIntValue(key: String): Int {
        return sharedPreferenceUtils.ReadSharedPreferenceIntValue(
            key,
            UnityPlayer.currentActivity.applicationContext
        )
    }

    fun readSharedPreferenceStringValue(key: String): String {
        return sharedPreferenceUtils.ReadSharedPreferenceStringValue(
            key,
            UnityPlayer.currentActivity.applicationContext
        )
    }
}
