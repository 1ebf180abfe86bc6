/*
 * Runs one ProgressUpdateTimerTask on a daemon Timer every 200 ms and serves the progress value it
 * last computed. getProgress restarts polling if it was stopped and switches the task to the
 * requested id. stopUpdateTask throws away both timer and task, because a cancelled TimerTask
 * cannot be scheduled again, so the next start builds a fresh one.
 */
package nl.norrato.downloadmanagerplugin;

import android.util.Log;

import java.util.Timer;

public class DownloadProgress {

    private Timer _timer = null;
    private ProgressUpdateTimerTask _updateTimerTask = null;

    public float getProgress(long taskId) {
        startUpdateTask();
        if (taskId == -1) {
            return 0.0f;
        }
        if (_updateTimerTask._taskId != taskId) {
            _updateTimerTask._taskId = taskId;
        }
        return _updateTimerTask._progress;
    }

    public void startUpdateTask() {
        if (_timer == null) {
            if (_updateTimerTask == null) {
                _updateTimerTask = new ProgressUpdateTimerTask();
            }
            // The daemon flag (true) keeps the timer thread from holding the process alive.
            _timer = new Timer(true);
            _timer.schedule(_updateTimerTask, 0, INTERVAL_PERIOD_MSEC);
            Log.d("Easy Bg Downloader", "Start Update");
        }
    }

    public void stopUpdateTask() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        if (_updateTimerTask != null) {
            _updateTimerTask = null;
        }
        Log.d("Easy Bg Downloader", "Stop Update");
    }

    private static final long INTERVAL_PERIOD_MSEC = 200;

    public DownloadProgress() {
        _updateTimerTask = new ProgressUpdateTimerTask();
    }
}
