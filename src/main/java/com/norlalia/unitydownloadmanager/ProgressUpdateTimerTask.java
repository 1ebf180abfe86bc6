/*
 * Timer callback that, on each run, queries the system DownloadManager for every task id in
 * UnityDownloadManager._taskAndProgress. It writes bytes downloaded divided by total size back
 * into that map. The map is a ConcurrentHashMap, so this timer thread can overwrite values while
 * other threads read or add ids. The DownloadManager is fetched from the current Unity activity on
 * first use and cached.
 */
package com.norlalia.unitydownloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class ProgressUpdateTimerTask extends TimerTask
{
    public float _progress = 0f;
    public long _taskId = -1;
    private DownloadManager _downloadManager = null;

    private DownloadManager getCachedDownloadManager()
    {
        if (_downloadManager == null)
        {
            _downloadManager = (DownloadManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return _downloadManager;
    }

    private void updateProgress(long taskId)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);

        Cursor cursor = getCachedDownloadManager().query(query);
        // An id the system no longer knows returns no row, and its stored value is left unchanged.
        if (cursor.moveToFirst())
        {
            int sizeColNo = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int soFarColNo = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long totalSize = cursor.getLong(sizeColNo);
            long soFarSize = cursor.getLong(soFarColNo);

            // The total is -1 until the size is known, and no value is written then; for example,
            // 250 of 1000 bytes stores 0.25.
            if (totalSize != -1)
            {
                UnityDownloadManager._taskAndProgress.put(taskId, (float) soFarSize / totalSize);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    public ProgressUpdateTimerTask()
    {
        _progress = 0f;
        _taskId = -1;
    }

    @Override
    public void run()
    {
        ConcurrentHashMap<Long, Float> taskAndProgress = UnityDownloadManager._taskAndProgress;
        if (taskAndProgress == null)
            return;

        // ConcurrentHashMap allows values to be replaced during this iteration; ids added
        // meanwhile may or may not be seen in this pass.
        for (Map.Entry<Long, Float> entry : taskAndProgress.entrySet())
        {
            long taskId = entry.getKey();
            updateProgress(taskId);
        }
    }
}
