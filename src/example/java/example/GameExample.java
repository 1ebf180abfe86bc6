/*
 * Plays a game session against the plug-ins in order: first the audio plug-in, then the ad
 * overlay, then each of the two download plug-ins. The system events the plug-ins wait for are
 * played by hand through Robolectric shadows between the plug-in calls: a finished page, a running
 * download and its completion broadcast. The activity field is set first and is read by the
 * download helpers. messagesShown carries over between complete() calls, so each call prints only
 * the game messages that arrived since the previous one.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evtavio.androidaudiomobplugin.EvtavioAndroidPlugin;
import com.evtavio.androidaudiomobplugin.UserInterfaceUtils;
import com.norlalia.unitydownloadmanager.UnityDownloadManager;
import com.unity3d.player.UnityPlayer;

import nl.norrato.downloadmanagerplugin.DownloadManagerPlugin;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part: Robolectric plays Android and stubs/UnityPlayer plays Unity. It asserts
 * nothing; it prints what the plug-ins return and what reaches the game. Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private Activity activity;
    /**
     * Count of "Unity" log messages already printed; if the first complete() sees one message it
     * stores 1, so the second call starts printing at index 1.
     */
    private int messagesShown = 0;

    @Test
    public void playTheGamesPart() throws Exception {
        // Unity starts its activity and hands it to the plug-ins.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        EvtavioAndroidPlugin audio = EvtavioAndroidPlugin.INSTANCE;
        // Initialized before the volume calls; the plug-in's own test expects getVolume to report
        // 1 and setVolume to do nothing until this has run.
        audio.initializeAndroidPlugin();
        audio.setVolume(0.5f);
        System.out.println("volume after setVolume(0.5): " + audio.getVolume());
        System.out.println("network type: " + audio.getNetworkType());
        System.out.println("device model: " + audio.getDeviceModel());
        // commit() writes synchronously into the default preferences the plug-in reads, so the
        // next line sees "Ann".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("player", "Ann").commit();
        System.out.println("stored value 'player': " + audio.readSharedPreferenceStringValue("player"));

        UserInterfaceUtils ad = new UserInterfaceUtils();
        ad.setCallbacks(() -> System.out.println("ad callback: impression"),
                () -> System.out.println("ad callback: clickthrough"),
                () -> System.out.println("ad callback: report"),
                () -> System.out.println("ad callback: skip"),
                () -> System.out.println("ad callback: failure"));
        // The numbers are left, top, width and height, so the overlay print shows (40, 60), 600 x
        // 300.
        ad.loadWebView("<html><body>Listen to this ad</body></html>", 40, 60, 600, 300);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        System.out.println("ad overlay at (" + place.leftMargin + ", " + place.topMargin + "), " + place.width + " x " + place.height);
        // The frame holds the web view at index 0, the info corner at 1 and the skip corner at 2.
        ViewGroup frame = (ViewGroup) overlay.getChildAt(0);
        // The web engine finishes the page, as a device's would.
        WebView webView = (WebView) frame.getChildAt(0);
        // Robolectric's WebView loads nothing, so the client's finish callback is called directly;
        // it fires the impression callback.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // 4.6 seconds shows as "4", the whole seconds with the fraction dropped, as in the
        // overlay's test.
        ad.updateCountdown(4.6f, 0.9f);
        // Inside the skip corner, index 0 is the skip button and index 1 the countdown group,
        // whose child 1 is the text.
        ViewGroup countdown = (ViewGroup) ((ViewGroup) frame.getChildAt(2)).getChildAt(1);
        System.out.println("countdown shows: " + ((TextView) countdown.getChildAt(1)).getText());
        ad.showSkipButton();
        ((ViewGroup) frame.getChildAt(2)).getChildAt(0).performClick();
        ad.disposeWebView();

        String level = "https://example.com/levels/level1.zip";
        UnityDownloadManager versionA = new UnityDownloadManager("Downloader", true, false);
        versionA.initEBD();
        versionA.startDL(level, "file:///sdcard/Download/level1.zip", "Level 1");
        long id = runSystemDownload();
        System.out.println("UnityDownloadManager status: " + versionA.getStatus(level));
        // Progress turns non-zero only after a delay, which awaitProgress waits out; the expected
        // value is 1024 / 4096 = 0.25.
        System.out.println("UnityDownloadManager progress: " + awaitProgress(() -> versionA.getProgress(level)));
        complete(id);
        // Stops this plug-in answering broadcasts, so the next plug-in's completion produces only
        // its own message.
        versionA.terminateEBD();

        String theme = "https://example.com/music/theme.mp3";
        DownloadManagerPlugin versionB = new DownloadManagerPlugin("Downloader", true, false);
        versionB.initEBD();
        versionB.startDL(theme, "file:///sdcard/Download/theme.mp3", "Theme");
        id = runSystemDownload();
        System.out.println("DownloadManagerPlugin status: " + versionB.getStatus(theme));
        System.out.println("DownloadManagerPlugin progress: " + awaitProgress(() -> versionB.getProgress(theme)));
        complete(id);
        versionB.terminateEBD();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays the system's download of the newest request: running, 1024 of 4096 bytes. */
    private long runSystemDownload() {
        // Relies on ids running from 0 in enqueue order, as the plug-in tests also assume: after
        // two requests the newest is id 1.
        long id = downloads().getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(4096);
        request.setBytesSoFar(1024);
        return id;
    }

    private static float awaitProgress(Callable<Float> progress) throws Exception {
        float value = progress.call();
        // Up to 40 more reads 50 ms apart, about two seconds; zero counts as not yet updated, so a
        // real zero comes back only after the full wait.
        for (int i = 0; i < 40 && value == 0f; i++) {
            Thread.sleep(50);
            value = progress.call();
        }
        return value;
    }

    /** The system finishes the download and broadcasts it; prints what reaches the game. */
    private void complete(long id) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setBytesSoFar(4096);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper; idling it delivers the broadcast before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Messages meant for the game are logged under the tag "Unity".
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : messages.subList(messagesShown, messages.size())) {
            System.out.println("game received: " + item.msg);
        }
        messagesShown = messages.size();
    }
}
