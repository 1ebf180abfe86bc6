/*
 * A TimerTask that, on each tick, reads the bytes downloaded and the total size of one task id and
 * stores their ratio in _progress. The id and progress fields are volatile because
 * DownloadProgress writes the id and reads the progress on another thread than the Timer thread.
 * Until an id is set, each tick does nothing.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.unity3d.player.UnityPlayer;

import java.util.TimerTask;

class ProgressUpdateTimerTask extends TimerTask {

    public volatile float _progress = 0.0f;
    public volatile long _taskId = -1;

    public ProgressUpdateTimerTask() {
        _progress = 0.0f;
        _taskId = -1;
    }

    @Override
    public void run() {
        if (_taskId != -1) {
            updateProgress(_taskId);
        }
    }

    private DownloadManager getCachedDownloadManager() {
        if (_downloadManager == null) {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            _downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return _downloadManager;
    }

    private void updateProgress(long taskId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        Cursor cursor = getCachedDownloadManager().query(query);

        if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long size = cursor.getLong(sizeIndex);
            long downloaded = cursor.getLong(downloadedIndex);

            // total size is -1 until the server reports it
            if (size != -1) {
                // Example: 2,500,000 of 10,000,000 bytes gives 0.25; the float cast keeps the
                // division from being truncated to 0.
                _progress = (float) downloaded / size;
            }
        }
        cursor.close();
    }

    private DownloadManager _downloadManager = null;
}
