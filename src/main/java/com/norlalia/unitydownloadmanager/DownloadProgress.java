/*
 * Runs one ProgressUpdateTimerTask on a daemon Timer every 200 ms. It reads progress from the
 * static map UnityDownloadManager._taskAndProgress, which that task fills. getProgress starts the
 * timer if needed and registers an unknown task id with 0, which makes the timer begin polling it.
 */
package com.norlalia.unitydownloadmanager;

import android.util.Log;

import java.util.Timer;

public class DownloadProgress
{
    private static final long INTERVAL_PERIOD_MSEC = 200;
    private UnityDownloadManager _unityDownloadManager;
    private Timer _timer = null;
    private ProgressUpdateTimerTask _updateTimerTask = null;

    public DownloadProgress()
    {
        _updateTimerTask = new ProgressUpdateTimerTask();
    }

    public float getProgress(long taskId)
    {
        startUpdateTask();
        if (_updateTimerTask._taskId != taskId)
            _updateTimerTask._taskId = taskId;
        // Seeding 0 puts the id into the map the timer task iterates; before that, the id is never
        // queried.
        if (!UnityDownloadManager._taskAndProgress.containsKey(taskId))
            UnityDownloadManager._taskAndProgress.put(taskId, 0f);

        return UnityDownloadManager._taskAndProgress.get(taskId);
    }

    public void startUpdateTask()
    {
        if (_timer == null)
        {
            // A TimerTask can be scheduled only once, so a fresh task is made after stopUpdateTask
            // has dropped the old one.
            if (_updateTimerTask == null)
                _updateTimerTask = new ProgressUpdateTimerTask();
            _timer = new Timer(true);
            _timer.schedule(_updateTimerTask, 0, INTERVAL_PERIOD_MSEC);
            Log.d("Easy Bg Downloader", "Start Update");
        }
    }

    public void stopUpdateTask()
    {
        if (_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
        if (_updateTimerTask != null)
        {
            _updateTimerTask = null;
        }
        Log.d("Easy Bg Downloader", "Stop Update");
    }
}
