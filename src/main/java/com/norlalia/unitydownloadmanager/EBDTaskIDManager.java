/*
 * Maps download URLs to DownloadManager task ids, and task ids to destination paths. Each mapping
 * lives in an in-memory HashMap backed by its own private SharedPreferences file, so entries
 * outlive the process. Lookups check memory first. On a miss they read the preferences, and a
 * value found there is copied back into memory, which also rewrites it to disk. URLs are
 * normalised through Uri.parse(...).toString() before being used as keys. -1 means no id and null
 * means no URL or path. Preferences are reached through UnityPlayer.currentActivity, which must be
 * set before any call.
 */
package com.norlalia.unitydownloadmanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class EBDTaskIDManager
{
    private static final String EBD_TASK_ID_SHARED_PREF = "ebd_task_id_shared_pref";
    private static final String EBD_DEST_PATH_SHARED_PREF = "ebd_dest_path_shared_pref";
    private HashMap<String, Long> _idMap = new HashMap<>();
    private HashMap<Long, String> _destPathMap = new HashMap<>();

    //region PRIVATE

    private String getDestPathFromSp(long id)
    {
        // Preference keys are strings, so ids are stored under their decimal text; for example, id
        // 42 uses key "42".
        String idStr = String.valueOf(id);
        SharedPreferences destPathSp = getDestPathSharedPref();
        return destPathSp.getString(idStr, null);
    }

    private SharedPreferences getDestPathSharedPref()
    {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_DEST_PATH_SHARED_PREF, Activity.MODE_PRIVATE);
    }

    private long getIdFromSp(String src)
    {
        src = Uri.parse(src).toString();
        SharedPreferences idSp = getIdSharedPref();
        // Gives -1 when the URL has no stored id.
        return idSp.getLong(src, -1);
    }

    private SharedPreferences getIdSharedPref()
    {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_TASK_ID_SHARED_PREF, Activity.MODE_PRIVATE);
    }

    private String getURLByIdFromSp(long taskId)
    {
        SharedPreferences idSp = getIdSharedPref();
        String url = null;
        Map<String, ?> map = idSp.getAll();

        // Scans every stored entry, and the first URL whose value equals the id wins. Each value
        // is turned into text and parsed back into a long, which matches the longs written by
        // setIdToSp.
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            long compTaskId = Long.parseLong(String.valueOf(entry.getValue()));
            if (taskId == compTaskId)
            {
                url = entry.getKey();
                break;
            }
        }
        return url;
    }

    private void removeDestPath(long taskId)
    {
        _destPathMap.remove(taskId);
        removeDestPathFromSp(taskId);
    }

    private void removeDestPathFromSp(long taskId)
    {
        String idStr = String.valueOf(taskId);
        SharedPreferences destPathSp = getDestPathSharedPref();
        SharedPreferences.Editor spEdit = destPathSp.edit();
        spEdit.remove(idStr);
        // commit writes synchronously, so the change is on disk before the method returns; the
        // other writers use it too.
        spEdit.commit();
    }

    private void removeId(String src)
    {
        src = Uri.parse(src).toString();
        _idMap.remove(src);
        removeIdFromSp(src);
    }

    private void removeIdFromSp(String src)
    {
        src = Uri.parse(src).toString();
        SharedPreferences idSp = getIdSharedPref();
        SharedPreferences.Editor spEdit = idSp.edit();
        spEdit.remove(src);
        spEdit.commit();
    }

    private void setDestPath(long id, String path)
    {
        _destPathMap.put(id, path);
        setDestPathToSp(id, path);
    }

    private void setDestPathToSp(long id, String path)
    {
        String idStr = String.valueOf(id);
        SharedPreferences destPathSp = getDestPathSharedPref();
        SharedPreferences.Editor spEdit = destPathSp.edit();
        spEdit.putString(idStr, path);
        spEdit.commit();
    }

    private void setId(String src, long id)
    {
        src = Uri.parse(src).toString();
        // Memory and disk are updated together; a URL already present has its id overwritten.
        _idMap.put(src, id);
        setIdToSp(src, id);
    }

    private void setIdToSp(String src, long id)
    {
        src = Uri.parse(src).toString();
        SharedPreferences idSp = getIdSharedPref();
        SharedPreferences.Editor spEdit = idSp.edit();
        spEdit.putLong(src, id);
        spEdit.commit();
    }

    //endregion PRIVATE

    //region PUBLIC

    public String getDestPath(long id)
    {
        String result = null;

        // On a miss, the stored path is cached only when one exists, so an unknown id is read from
        // disk again on each call.
        if (_destPathMap.containsKey(id))
        {
            result = _destPathMap.get(id);
        }
        else
        {
            result = getDestPathFromSp(id);
            if (result != null)
                setDestPath(id, result);
        }

        return result;
    }

    public String getDestPathByURL(String url)
    {
        String result = null;

        // Two lookups, URL to id and then id to path; the result is null when either finds
        // nothing.
        long id = getId(url);
        if (id != -1)
        {
            result = getDestPath(id);
        }

        return result;
    }

    public long getId(String src)
    {
        long id = -1;
        src = Uri.parse(src).toString();
        if (_idMap.containsKey(src))
        {
            id = _idMap.get(src);
        }
        else
        {
            id = getIdFromSp(src);
            if (id != -1)
                setId(src, id);
        }
        return id;
    }

    public String getURLById(long taskId)
    {
        String url = null;
        // When the id is cached, only memory is searched. Otherwise the preference scan runs, and
        // its result is not copied into memory.
        if (_idMap.containsValue(taskId))
        {
            for (Map.Entry<String, Long> entry : _idMap.entrySet())
            {
                // The Long is unboxed here, so ids compare by value.
                if (taskId == entry.getValue())
                {
                    url = entry.getKey();
                    break;
                }
            }
        }
        else
        {
            url = getURLByIdFromSp(taskId);
        }
        return url;
    }

    public void removeTaskInfo(String src)
    {
        // The id is read before anything is removed, because the path entry is keyed by it.
        long taskId = getId(src);
        if (taskId != -1)
        {
            removeId(src);
            removeDestPath(taskId);
        }
    }

    public void setTaskInfo(long id, String src, String destPath)
    {
        // Both mappings are written to memory and disk. A repeat call for the same URL replaces
        // its id, while any path stored under the earlier id stays.
        setId(src, id);
        setDestPath(id, destPath);
    }

    //endregion PUBLIC
}
