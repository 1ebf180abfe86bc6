/*
 * Lets Unity start, track and cancel Android DownloadManager downloads, and sends results back as
 * UnitySendMessage calls to a named game object. startDL enqueues a request and records the URL,
 * task id and destination through EBDTaskIDManager. Completion is caught either by the registered
 * broadcast receiver or by getStatus seeing a successful status. Both paths go through onComplete,
 * which clears the records and sends Unity "url,destPath". Progress comes from DownloadProgress,
 * whose timer polls the static _taskAndProgress map. initEBD sets up polling and receivers and
 * terminateEBD tears them down; pauseEBD and resumeEBD only stop and restart polling.
 */
package com.norlalia.unitydownloadmanager;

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

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UnityDownloadManager
{
    private static final String ON_COMPLETE_RECEIVER_NAME = "onCompleteDL";
    private static final String ON_CLICK_STATUS_RECEIVER_NAME = "OnClickDownloadStatus";
    /**
     * Codes returned to Unity by getStatus in place of the DownloadManager status constants.
     */
    private static final int UNITY_STATUS_PENDING = 10;
    private static final int UNITY_STATUS_RUNNING = 20;
    private static final int UNITY_STATUS_PAUSED = 30;
    private static final int UNITY_STATUS_FAILED = 40;
    private static final int UNITY_STATUS_NOT_IN_QUEUE = -100;
    private static final int UNITY_STATUS_IN_QUEUE = 0;

    /**
     * Maps URL to task id for getProgress and is filled by startDL. It is static and in memory
     * only, so all instances share it and it is empty after a restart, unlike EBDTaskIDManager's
     * stored records.
     */
    public static ConcurrentHashMap<String, Long> _tasks = new ConcurrentHashMap<String, Long>();
    /**
     * Maps task id to a fraction from 0 to 1. Ids enter through DownloadProgress.getProgress, and
     * the timer task overwrites their values.
     */
    public static ConcurrentHashMap<Long, Float> _taskAndProgress = new ConcurrentHashMap<Long, Float>();
    private String _gameObjName = null;
    private boolean _notificationEnabled = true;
    private boolean _cacheEnabled = false;

    DownloadProgress _dProgress = null;
    EBDTaskIDManager _ebdIdManager = null;

    BroadcastReceiver _completeReceiver = null;
    BroadcastReceiver _statusClickReceiver = null;


    //region PRIVATE

    private static Context getContext()
    {
        // Requires UnityPlayer.currentActivity to be set.
        return getUnityActivity().getApplicationContext();
    }

    private static Cursor getDownloadCursor(long id)
    {
        DownloadManager downloadManager = getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query();
        // The cursor has at most one row, for this id, and callers must close it.
        query.setFilterById(id);

        return downloadManager.query(query);
    }

    private static DownloadManager getDownloadManager()
    {
        return (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private Notification getNotification(PendingIntent contentIntent, String title, String text)
    {
        Notification.Builder builder = new Notification.Builder(getContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker("Ticker");

        // Returns 0 when no drawable named "icon" exists; the system's download icon is then used,
        // because a notification without a small icon cannot be posted.
        int iconId = getContext().getResources().getIdentifier("icon", "drawable", getContext().getPackageName());
        builder.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.stat_sys_download_done);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        // The notification disappears when the user taps it.
        builder.setAutoCancel(true);

        return builder.build();
    }

    private static Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }

    private boolean isAppForeground()
    {
        boolean result = false;
        ActivityManager manager = (ActivityManager) getUnityActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procList)
        {
            // The app counts as foreground only when a process named after its package has
            // IMPORTANCE_FOREGROUND; the loop stops at the first match.
            if (procInfo.processName.equals(getContext().getPackageName()))
            {
                if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void onClickStatus(Intent intent)
    {
        // The system names the clicked downloads in an id array; falls back to 0 without it.
        long[] taskIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        long taskId = taskIds == null ? 0 : taskIds[0];
        // For an id with no record, getURLById gives null, which string concatenation turns into
        // the text "null".
        String message = "Download task <URL : " + _ebdIdManager.getURLById(taskId) + "> is clicked.";
        UnityPlayer.UnitySendMessage(_gameObjName, ON_CLICK_STATUS_RECEIVER_NAME, message);
    }

    private synchronized void onComplete(long taskId)
    {
        String url = _ebdIdManager.getURLById(taskId);
        String destPath = _ebdIdManager.getDestPath(taskId);
        // No record means the download has already been reported or was not started through
        // startDL, so nothing is sent.
        if (url == null || destPath == null)
            return;

        // Removed before messaging, so a second onComplete for the same id, from getStatus and the
        // receiver both, returns early; synchronized, as they run on different threads. Unity
        // therefore gets one completion message.
        _ebdIdManager.removeTaskInfo(url);

        String message = url + "," + destPath;
        // The local notification goes out before the Unity message, and only when notifications
        // are enabled and the app is not in the foreground.
        presentLocalNotification();

        UnityPlayer.UnitySendMessage(_gameObjName, ON_COMPLETE_RECEIVER_NAME, message);
    }

    private void onFailed(long taskId)
    {
        Log.i("Easy Bg Downloader", "On Error");
    }

    private void presentLocalNotification()
    {
        if (_notificationEnabled)
        {
            if (isAppForeground() == false)
            {
                // Tapping opens the Unity activity with its own launch intent. FLAG_UPDATE_CURRENT
                // refreshes any earlier intent with request code 0, and FLAG_IMMUTABLE stops
                // others from changing it.
                PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, getUnityActivity().getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager)getUnityActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = getNotification(contentIntent, "Title", "Message");

                // The notification id is always 0, so each completion replaces the previous
                // notification instead of adding another.
                notificationManager.notify(0, notification);
            }
        }
    }

    private void setCompleteReceiver()
    {
        _completeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                    return;

                // If the extra is missing, 0 is used; the status is read only when the cursor has
                // a row for the id.
                long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Cursor cursor = getDownloadCursor(taskId);
                if(cursor.moveToFirst())
                {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only a successful status is forwarded; any other status that arrives with
                    // this action is ignored here.
                    if (status == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        onComplete(taskId);
                    }
                }
                cursor.close();
            }
        };
        // Registered on the application context, which the unregister calls also use.
        getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void setEventReceiver()
    {
        setCompleteReceiver();
        setStatusClickReceiver();
    }

    private void setStatusClickReceiver()
    {
        _statusClickReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
                {
                    onClickStatus(intent);
                }
            }
        };
        getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void startUpdateTask()
    {
        _dProgress.startUpdateTask();
    }

    private void stopUpdateTask()
    {
        _dProgress.stopUpdateTask();
    }

    private void unsetCompleteReceiver()
    {
        // Skips unregistering when initEBD never created the receiver.
        if (_completeReceiver != null)
            getContext().unregisterReceiver(_completeReceiver);
    }

    private void unsetEventReceiver()
    {
        unsetCompleteReceiver();
        unsetStatusClickReceiver();

    }

    private void unsetStatusClickReceiver()
    {
        if (_statusClickReceiver != null)
            getContext().unregisterReceiver(_statusClickReceiver);
    }

    //endregion PRIVATE


    //region PUBLIC
    public UnityDownloadManager(String gameObjName, boolean notificationEnabled, boolean cacheEnabled)
    {
        _gameObjName = gameObjName;
        _notificationEnabled = notificationEnabled;
        _cacheEnabled = cacheEnabled;

        _dProgress = new DownloadProgress();
        _ebdIdManager = new EBDTaskIDManager();
    }

    public void callTest()
    {
        Log.d("Easy Bg Downloader", "Call Test");
        Activity activity = UnityPlayer.currentActivity;
        // Toasts must be shown from the UI thread, so the call is posted there.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void callStaticTest()
    {
        Log.d("Easy Bg Downloader", "Call Static Test");
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //toast 출력 UI 쓰레드
                Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public float getProgress(String src)
    {
        float progress = 0f;

        // Only URLs started by startDL in this process are found in _tasks; any other URL reports
        // 0.
        if (_tasks.containsKey(src))
            progress = _dProgress.getProgress(_tasks.get(src));

        return progress;
    }

    public int getStatus(String src)
    {
        int state = UNITY_STATUS_NOT_IN_QUEUE;

        // Uses the stored id, so a download started before a restart can still be queried.
        long taskId = _ebdIdManager.getId(src);
        if (taskId == -1)
            return state;

        Cursor cursor = getDownloadCursor(taskId);
        // No row means the system no longer knows the id, which is reported as not in queue.
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            return state;
        }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

        switch (status)
        {
            case DownloadManager.STATUS_PENDING:
            {
                state = UNITY_STATUS_PENDING;
                break;
            }
            case DownloadManager.STATUS_RUNNING:
            {
                state = UNITY_STATUS_RUNNING;
                break;
            }
            case DownloadManager.STATUS_PAUSED:
            {
                state = UNITY_STATUS_PAUSED;
                break;
            }
            // Success runs completion handling, and state stays UNITY_STATUS_NOT_IN_QUEUE because
            // the record is removed; Unity then sees a finished download as no longer queued.
            case DownloadManager.STATUS_SUCCESSFUL:
            {
                onComplete(taskId);
                break;
            }
            case DownloadManager.STATUS_FAILED:
            {
                state = UNITY_STATUS_FAILED;
                break;
            }
            // A status code not listed above is passed through unchanged.
            default:
                state = status;
                break;
        }

        cursor.close();

        return state;
    }

    public void initEBD()
    {
        // Must run before completion broadcasts and notification clicks are handled; polling
        // starts before the receivers are registered.
        startUpdateTask();
        setEventReceiver();
    }

    public void pauseEBD()
    {
        stopUpdateTask();
    }

    public void resumeEBD()
    {
        startUpdateTask();
    }

    public void startDL(String src, String dest, String notificationTitle)
    {
        DownloadManager downloadManager = getDownloadManager();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(src));
        // dest is parsed as a URI, and DownloadManager takes only file: URIs as destinations.
        request.setDestinationUri(Uri.parse(dest));
        request.setTitle(notificationTitle);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
        // The system's own notification is hidden, so completion is shown by
        // presentLocalNotification instead; VISIBILITY_HIDDEN needs the
        // DOWNLOAD_WITHOUT_NOTIFICATION permission.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);

        String mimeType = MimeType.getType(src);
        if (mimeType != null)
            request.setMimeType(mimeType);

        // enqueue returns the system's id for the download, which is stored before being added to
        // _tasks.
        long taskId = downloadManager.enqueue(request);

        _ebdIdManager.setTaskInfo(taskId, src, dest);

        _tasks.put(src, taskId);
    }

    public void stopDL(String src)
    {
        long taskId = _ebdIdManager.getId(src);
        if (taskId != -1)
        {
            DownloadManager downloadManager = getDownloadManager();
            // remove stops the download and deletes any partial or finished file.
            downloadManager.remove(taskId);
            _ebdIdManager.removeTaskInfo(src);
        }
    }

    public void terminateEBD()
    {
        // Stops polling, then unregisters both receivers.
        stopUpdateTask();
        unsetEventReceiver();
    }

    //endregion PUBLIC
}
