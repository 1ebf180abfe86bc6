/*
 * Connects a Unity game object to Android's DownloadManager. startDL enqueues a request and
 * records its task id, url and destination in an EBDTaskIDManager, and every later public call
 * finds the task again by url. getStatus queries the manager directly, while getProgress reads
 * from a DownloadProgress poller. initEBD starts polling and registers two broadcast receivers,
 * one for finished downloads and one for clicks on the system notification; terminateEBD stops
 * polling and unregisters them, and pauseEBD and resumeEBD only stop and restart polling. Results
 * reach Unity through UnitySendMessage to the object named in the constructor, and a finished
 * download may also post a local notification.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class DownloadManagerPlugin {

    /**
     * Method names that UnitySendMessage calls on the game object, so the Unity script must define
     * methods with exactly these names.
     */
    private static final String ON_CLICK_STATUS_RECEIVER_NAME = "OnClickDownloadStatus";
    private static final String ON_COMPLETE_RECEIVER_NAME = "onCompleteDL";

    /**
     * The toast is posted through runOnUiThread so it is shown on the activity's UI thread
     * whichever thread calls this.
     */
    public static void callStaticTest() {
        Log.d("Easy Bg Downloader", "Call Static Test");
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "Call Static test", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Every helper starts from UnityPlayer.currentActivity, so these calls need a running Unity
     * activity.
     */
    private static Context getContext() {
        return getUnityActivity().getApplicationContext();
    }

    /**
     * Filtering by id gives at most one row, and an unknown id gives an empty cursor; each caller
     * checks moveToFirst and must close the cursor.
     */
    private static Cursor getDownloadCursor(long taskId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        return getDownloadManager().query(query);
    }

    private static DownloadManager getDownloadManager() {
        return (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The notification opens the given intent when tapped, cancels itself after the tap, and uses
     * the default sound, vibration and lights (DEFAULT_ALL).
     */
    private Notification getNotification(PendingIntent intent, String title, String message) {
        Notification.Builder builder = new Notification.Builder(getContext());
        builder.setContentIntent(intent);
        builder.setTicker("Ticker");
        // A resource lookup returns 0 when no drawable named "icon" exists, and then the system's
        // download icon is used, because a notification without a small icon cannot be posted.
        int iconId = getContext().getResources().getIdentifier("icon", "drawable", getContext().getPackageName());
        builder.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.stat_sys_download_done);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        return builder.build();
    }

    private static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * True only when a running process whose name equals this package has foreground importance;
     * presentLocalNotification uses it to stay silent while the game is visible.
     */
    private boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager)getUnityActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.processName.equals(getContext().getPackageName()) &&
                    info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void onClickStatus(Intent intent) {
        // The system names the clicked downloads in an id array. A missing extra yields id 0. An
        // unknown id gives a null url, and the message then contains "null".
        long[] taskIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        long taskId = taskIds == null ? 0 : taskIds[0];
        String url = _ebdIdManager.getURLById(taskId);
        String message = "Download task <URL : " + url + "> is clicked.";
        UnityPlayer.UnitySendMessage(_gameObjName, ON_CLICK_STATUS_RECEIVER_NAME, message);
    }

    /**
     * Reached both from the completion broadcast and from getStatus. Whichever comes first reports
     * the task and removes its mapping. Any later call finds no url and returns silently, so Unity
     * gets one message per task. It is synchronized because the two callers run on different
     * threads.
     */
    private synchronized void onComplete(long taskId) {
        String url = _ebdIdManager.getURLById(taskId);
        String filePath = _ebdIdManager.getDestPath(taskId);
        if (url == null || filePath == null) {
            return;
        }
        _ebdIdManager.removeTaskInfo(url);
        // Url and destination are joined by a single comma into one string, because
        // UnitySendMessage carries just one string argument.
        String message = url + "," + filePath;

        presentLocalNotification();
        UnityPlayer.UnitySendMessage(_gameObjName, ON_COMPLETE_RECEIVER_NAME, message);
    }

    private void onFailed(long taskId) {
        Log.i("Easy Bg Downloader", "On Error");
    }

    /**
     * Posts nothing when the constructor disabled notifications or the app is in the foreground.
     * Every post uses id 0, so a new completion replaces the previous notification instead of
     * stacking.
     */
    private void presentLocalNotification() {
        if (!_notificationEnabled) {
            return;
        }
        if (isAppForeground()) {
            return;
        }
        // A tap relaunches the Unity activity with its own starting intent; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent, and FLAG_IMMUTABLE stops
        // other apps from altering it.
        PendingIntent intent = PendingIntent.getActivity(getContext(), 0, getUnityActivity().getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager)getUnityActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, getNotification(intent, "Title", "Message"));
    }

    /**
     * The completion broadcast is also sent for failed downloads, so the task's status is read
     * again and only STATUS_SUCCESSFUL reaches onComplete. A missing id extra becomes 0, which
     * matches no row and is ignored.
     */
    private void setCompleteReceiver() {
        _completeReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    return;
                }
                long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Cursor c = getDownloadCursor(taskId);
                if (c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        onComplete(taskId);
                    }
                }
                c.close();
            }
        };
        // Registered on the application context, so it stays active until unsetCompleteReceiver
        // removes it, independent of activity pauses.
        getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void setEventReceiver() {
        setCompleteReceiver();
        setStatusClickReceiver();
    }

    private void setStatusClickReceiver() {
        _statusClickReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                    return;
                }
                onClickStatus(intent);
            }
        };
        getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void startUpdateTask() {
        _dProgress.startUpdateTask();
    }

    private void stopUpdateTask() {
        _dProgress.stopUpdateTask();
    }

    /**
     * The field is null only when initEBD never ran, and then there is nothing to unregister.
     */
    private void unsetCompleteReceiver() {
        if (_completeReceiver != null)
            getContext().unregisterReceiver(_completeReceiver);
    }

    private void unsetEventReceiver() {
        unsetCompleteReceiver();
        unsetStatusClickReceiver();
    }

    private void unsetStatusClickReceiver() {
        if (_statusClickReceiver != null)
            getContext().unregisterReceiver(_statusClickReceiver);
    }

    public void callTest() {
        Log.d("Easy Bg Downloader", "Call Test");
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The result is downloaded bytes divided by total bytes, or 0 for an unknown url. Each call
     * also points the poller at this task, so the first call for a new task may return the
     * previous task's value until the next tick.
     */
    public float getProgress(String url) {
        long id = _ebdIdManager.getId(url);
        return id != -1 ? _dProgress.getProgress(id) : 0.0f;
    }

    /**
     * Maps the platform status to the Unity codes below: -100 for an unknown url or a task with no
     * row, and 10, 20, 30 and 40 for pending, running, paused and failed. Any other platform value
     * is passed through unchanged.
     */
    public int getStatus(String url) {
        long id = _ebdIdManager.getId(url);
        if (id == -1) {
            return UNITY_STATUS_NOT_IN_QUEUE;
        }
        int status = UNITY_STATUS_NOT_IN_QUEUE;
        Cursor c = getDownloadCursor(id);
        if (!c.moveToFirst()) {
            c.close();
            return UNITY_STATUS_NOT_IN_QUEUE;
        }
        int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        switch (downloadStatus) {
            case DownloadManager.STATUS_FAILED:
                status = UNITY_STATUS_FAILED;
                break;
            case DownloadManager.STATUS_PAUSED:
                status = UNITY_STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                status = UNITY_STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                status = UNITY_STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // A finished task is reported and forgotten, so it counts as no longer queued
                onComplete(id);
                break;
            default:
                status = downloadStatus;
                break;
        }
        c.close();
        return status;
    }

    /**
     * Starts progress polling, then registers both receivers; completion and click messages reach
     * Unity only after this call.
     */
    public void initEBD()
    {
        startUpdateTask();
        setEventReceiver();
    }

    /**
     * Only polling stops; the receivers stay registered, so completion messages still arrive while
     * paused.
     */
    public void pauseEBD()
    {
        stopUpdateTask();
    }

    public void resumeEBD()
    {
        startUpdateTask();
    }

    /**
     * Both url and file are parsed with Uri.parse, so file must be a URI string for the
     * destination. The download may use Wi-Fi or mobile data, shows its system notification while
     * running and after it completes, and is hidden from the Downloads app. The MIME type is set
     * only when MimeType finds one for the url's suffix.
     */
    public void startDL(String url, String file, String title) {
        DownloadManager manager = getDownloadManager();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.parse(file));
        request.setTitle(title);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        String mimeType = MimeType.getType(url);
        if (mimeType != null)
            request.setMimeType(mimeType);
        long taskId = manager.enqueue(request);
        // Tasks are recorded by url, so a second startDL for the same url replaces the stored id,
        // and later calls by url track only the newest task.
        _ebdIdManager.setTaskInfo(taskId, url, file);
    }

    /**
     * DownloadManager.remove cancels the task and deletes its file, partial or complete; the
     * mapping is then dropped, so getStatus reports the url as not in the queue.
     */
    public void stopDL(String url) {
        long id = _ebdIdManager.getId(url);
        if (id != -1) {
            DownloadManager manager = getDownloadManager();
            manager.remove(id);
            _ebdIdManager.removeTaskInfo(url);
        }
    }

    /**
     * Undoes initEBD: stops polling, then unregisters both receivers.
     */
    public void terminateEBD() {
        stopUpdateTask();
        unsetEventReceiver();
    }

    /**
     * Status codes that getStatus returns to Unity.
     */
    private static final int UNITY_STATUS_IN_QUEUE = 0;
    private static final int UNITY_STATUS_NOT_IN_QUEUE = -100;
    private static final int UNITY_STATUS_PENDING = 10;
    private static final int UNITY_STATUS_RUNNING = 20;
    private static final int UNITY_STATUS_PAUSED = 30;
    private static final int UNITY_STATUS_FAILED = 40;

    private String _gameObjName = null;
    private boolean _notificationEnabled = true;
    private boolean _cacheEnabled = false;

    BroadcastReceiver _completeReceiver = null;
    BroadcastReceiver _statusClickReceiver = null;

    /**
     * Both helpers are created in the constructor, so every instance has them before any public
     * call.
     */
    EBDTaskIDManager _ebdIdManager = null;

    DownloadProgress _dProgress = null;

    /**
     * gameObjectName selects the Unity object that receives messages, and notificationEnabled
     * decides whether presentLocalNotification may post.
     */
    public DownloadManagerPlugin(String gameObjectName, boolean notificationEnabled, boolean cacheEnabled) {
        _gameObjName = gameObjectName;
        _notificationEnabled = notificationEnabled;
        _cacheEnabled = cacheEnabled;
        _dProgress = new DownloadProgress();
        _ebdIdManager = new EBDTaskIDManager();
    }
}
