/*
 * Loads each plug-in class by name and calls its methods through reflection, so one test body
 * serves both classes. Each test starts with a fresh activity and a plug-in built with
 * notifications on and initEBD already called. The system side is played through Robolectric
 * shadows: requests land in the shadow DownloadManager and statuses are set on its requests.
 * Broadcasts are sent with the main looper idled, and what reached the game is read back from the
 * "Unity" log tag.
 */
package com.norlalia.unitydownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Both versions of the download plug-in, called by name as the game calls them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadPluginTest {
    private static final String URL = "https://example.com/files/clip.mp4";
    private static final String DEST = "file:///sdcard/Download/clip.mp4";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> plugins() {
        // Each row is a plug-in class and the text its static test toast shows; both classes show
        // "Call Toast" from the instance test.
        return Arrays.asList(new Object[][] {
                {"com.norlalia.unitydownloadmanager.UnityDownloadManager", "Call Toast"},
                {"nl.norrato.downloadmanagerplugin.DownloadManagerPlugin", "Call Static test"}});
    }

    private final String className;
    private final String staticToast;
    private Activity activity;
    private DownloadManager downloadManager;
    private Object plugin;

    public DownloadPluginTest(String className, String staticToast) {
        this.className = className;
        this.staticToast = staticToast;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        plugin = create(true);
        call(plugin, "initEBD");
    }

    @After
    public void stopPolling() throws Exception {
        call(plugin, "pauseEBD");
    }

    private Object create(boolean notificationEnabled) throws Exception {
        // Looks up the (String, boolean, boolean) constructor by its exact primitive types; the
        // game object name is "Downloader" and the third flag is always false here.
        return Class.forName(className).getConstructor(String.class, boolean.class, boolean.class)
                .newInstance("Downloader", notificationEnabled, false);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Takes the first public method whose name and argument count match; argument types are
        // not compared, so overloads with the same count would be ambiguous.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // A Class target means a static method, invoked with no receiver.
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private long start(String url) throws Exception {
        call(plugin, "startDL", url, DEST, "Clip");
        // The newest request's id is the count minus one, which relies on ids running from 0 in
        // enqueue order.
        return shadowOf(downloadManager).getRequestCount() - 1;
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(downloadManager).getRequest(id));
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Receivers run on the main looper; idling it delivers the broadcast before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent completed(long id) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    private static Intent clicked(long id) {
        return new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id});
    }

    /** What the game received, one "method: message" each. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The activity manager reports this single process, so the plug-in's foreground check sees
        // only this importance.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startDLEnqueuesTheRequestAndTerminateStopsListening() throws Exception {
        long id = start(URL);
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals(URL, request.getUri().toString());
        assertEquals(DEST, request.getDestination().toString());
        assertEquals("Clip", request.getTitle().toString());
        // The MIME type comes from the URL's suffix: .mp4 gives video/mp4.
        assertEquals("video/mp4", request.getMimeType().toString());
        // A suffix missing from the platform table leaves the MIME type unset.
        assertNull(request(start("https://example.com/files/data.unknownsuffix")).getMimeType());

        call(plugin, "terminateEBD");
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(completed(id));
        // After terminateEBD, a completion broadcast sends the game nothing.
        assertEquals(Collections.emptyList(), messages());
    }

    @Test
    public void getStatusMapsTheSystemStatus() throws Exception {
        // -100 means the plug-in does not know the URL.
        assertEquals(-100, call(plugin, "getStatus", "https://example.com/never-started.bin"));
        ShadowDownloadManager.ShadowRequest request = request(start(URL));
        // Maps system status to plug-in code: pending 10, running 20, paused 30, failed 40. A
        // successful download instead completes and then reads -100.
        int[][] codes = {{DownloadManager.STATUS_PENDING, 10}, {DownloadManager.STATUS_RUNNING, 20},
                {DownloadManager.STATUS_PAUSED, 30}, {DownloadManager.STATUS_FAILED, 40}};
        for (int[] code : codes) {
            request.setStatus(code[0]);
            assertEquals(code[1], call(plugin, "getStatus", URL));
        }
    }

    @Test
    public void getProgressGivesTheDownloadedFractionOncePolled() throws Exception {
        assertEquals(0f, (float) call(plugin, "getProgress", "https://example.com/never-started.bin"), 0f);
        ShadowDownloadManager.ShadowRequest request = request(start(URL));
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        call(plugin, "pauseEBD");
        call(plugin, "resumeEBD");
        float progress = 0f;
        // Reads up to 50 times, 50 ms apart, while the plug-in updates in the background.
        for (int i = 0; i < 50 && progress != 0.25f; i++) {
            progress = (float) call(plugin, "getProgress", URL);
            Thread.sleep(50);
        }
        // 512 / 2048 = 0.25 is exact in float, so the assertion has no tolerance.
        assertEquals(0.25f, progress, 0f);
    }

    @Test
    public void stopDLRemovesTheDownloadAndForgetsTheUrl() throws Exception {
        start(URL);
        call(plugin, "stopDL", URL);
        // stopDL removes the request from the system's manager, not only from the plug-in.
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertEquals(-100, call(plugin, "getStatus", URL));
    }

    @Test
    public void completionSendsOneMessageAndNotifiesOnlyInTheBackground() throws Exception {
        setForeground(true);
        long id = start(URL);
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(completed(id));
        // A failed download's completion broadcast sends no message.
        assertEquals(Collections.emptyList(), messages());

        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(completed(id));
        // After a successful completion, the plug-in forgets the URL.
        assertEquals(-100, call(plugin, "getStatus", URL));
        // The completion message carries the URL and the destination joined by a comma.
        assertEquals(Arrays.asList("UnitySendMessage(Downloader, onCompleteDL, " + URL + "," + DEST + ")"), messages());
        assertEquals(0, notifications().size());

        setForeground(false);
        // No broadcast this time; by the time getStatus below returns -100, the second message has
        // been sent and the notification posted.
        request(start(URL)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(-100, call(plugin, "getStatus", URL));
        assertEquals(2, messages().size());
        assertEquals(1, notifications().size());
        // The app has no drawable named "icon"; a notification without a small icon cannot be posted.
        assertNotNull(notifications().get(0).getSmallIcon());

        call(plugin, "terminateEBD");
        // A plug-in with notifications off that never got initEBD: after getStatus the third
        // message has arrived, but the notification count stays at 1.
        plugin = create(false);
        request(start(URL)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        call(plugin, "getStatus", URL);
        assertEquals(3, messages().size());
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationTapNamesTheUrl() throws Exception {
        // Another download comes first, so the clicked one is id 1 and the message must come from
        // looking up that id.
        start("https://example.com/files/other.mp4");
        broadcast(clicked(start(URL)));
        // The click message names the URL of the tapped download only.
        assertEquals(Arrays.asList("UnitySendMessage(Downloader, OnClickDownloadStatus, Download task <URL : " + URL + "> is clicked.)"), messages());
    }

    @Test
    public void testCallsShowToasts() throws Exception {
        call(plugin, "callTest");
        assertEquals("Call Toast", ShadowToast.getTextOfLatestToast());
        call(Class.forName(className), "callStaticTest");
        assertEquals(staticToast, ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aNewInstanceFindsAndCompletesADownloadStartedBeforeARestart() throws Exception {
        start("https://example.com/files/other.mp4");
        long id = start(URL);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        call(plugin, "terminateEBD");
        // A fresh instance that started nothing itself, as after an app restart.
        plugin = create(true);
        call(plugin, "initEBD");

        broadcast(clicked(id));
        assertTrue(messages().get(0).contains("<URL : " + URL + ">"));
        // The new instance still maps the id to the URL: the click names the URL and its status
        // reads running, 20.
        assertEquals(20, call(plugin, "getStatus", URL));
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(-100, call(plugin, "getStatus", URL));
        assertEquals("UnitySendMessage(Downloader, onCompleteDL, " + URL + "," + DEST + ")", messages().get(1));
    }

    @Test
    public void mimeTypeComesFromTheSuffixAfterTheLastDot() throws Exception {
        // The helper class MimeType sits in the plug-in's package, so
        // "com.norlalia.unitydownloadmanager.UnityDownloadManager" becomes
        // "com.norlalia.unitydownloadmanager.MimeType".
        Class<?> mimeType = Class.forName(className.substring(0, className.lastIndexOf('.')) + ".MimeType");
        // Only the text after the last dot counts, so "archive.tar.gz" is looked up as "gz", not
        // "tar.gz".
        assertEquals(android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("gz"), call(mimeType, "getType", "archive.tar.gz"));
        assertNull(call(mimeType, "getType", "README"));
        // The cast passes a single null argument; an uncast null would be taken as a null varargs
        // array and fail on args.length in call.
        assertNull(call(mimeType, "getType", (Object) null));
    }
}
