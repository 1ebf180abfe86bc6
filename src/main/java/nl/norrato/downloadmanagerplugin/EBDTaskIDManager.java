/*
 * Keeps the mapping between download urls, DownloadManager task ids and destination paths, so
 * downloads can be found again after the app restarts. Each mapping lives in an in-memory HashMap
 * backed by a SharedPreferences file: writes go to both, and lookups try memory first, then read
 * the preferences and copy any hit back into memory. Urls are normalised with
 * Uri.parse(...).toString() before being used as keys. Every preferences write uses commit, so it
 * is on disk before the method returns.
 */
package nl.norrato.downloadmanagerplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EBDTaskIDManager {

    public String getDestPath(long id) {
        if (_destPathMap.containsKey(id)) {
            return _destPathMap.get(id);
        }
        String dest = getDestPathFromSp(id);
        if (dest != null) {
            setDestPath(id, dest);
        }
        return dest;
    }

    public String getDestPathByURL(String url) {
        long id = getId(url);
        if (id != -1) {
            return getDestPath(id);
        }
        return null;
    }

    /**
     * Returns -1 when the url is in neither store. A hit from preferences is cached through setId,
     * which also writes the same value back to preferences.
     */
    public long getId(String url) {
        String correctURL = Uri.parse(url).toString();
        if (_idMap.containsKey(correctURL)) {
            return _idMap.get(correctURL);
        }
        long taskId = getIdFromSp(url);
        if (taskId != -1) {
            setId(url, taskId);
        }
        return taskId;
    }

    /**
     * Reverse lookup by scanning values. When memory holds the id, the url comes from the map;
     * otherwise every preferences entry is scanned and the result is not cached. Returns null when
     * no url maps to the id.
     */
    public String getURLById(long taskId) {
        if (_idMap.containsValue(taskId)) {
            Iterator<Map.Entry<String, Long>> idIter = _idMap.entrySet().iterator();
            while(idIter.hasNext()){
                Map.Entry<String, Long> entry = idIter.next();
                if (taskId == entry.getValue()) {
                    return entry.getKey();
                }
            }
            return null;
        }
        return getURLByIdFromSp(taskId);
    }

    /**
     * Removes both the url-to-id and the id-to-path entries from memory and from preferences.
     * Because the id comes from getId, a url known only to preferences is removed too; an unknown
     * url changes nothing.
     */
    public void removeTaskInfo(String url) {
        long id = getId(url);
        if (id != -1) {
            removeId(url);
            removeDestPath(id);
        }
    }

    public void setTaskInfo(long taskId, String url, String dest) {
        setId(url, taskId);
        setDestPath(taskId, dest);
    }

    /**
     * _idMap is keyed by normalised url, and _destPathMap is keyed by task id.
     */
    private HashMap<String, Long> _idMap = new HashMap<String, Long>();
    private HashMap<Long, String> _destPathMap = new HashMap<Long, String>();

    /**
     * One preferences file maps id strings to destination paths, the other maps normalised urls to
     * task ids.
     */
    private static final String EBD_DEST_PATH_SHARED_PREF = "ebd_dest_path_shared_pref";
    private static final String EBD_TASK_ID_SHARED_PREF = "ebd_task_id_shared_pref";

    private String getDestPathFromSp(long id) {
        String key = String.valueOf(id);
        SharedPreferences sp =  getDestPathSharedPref();
        return sp.getString(key, null);
    }

    private SharedPreferences getDestPathSharedPref() {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_DEST_PATH_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private long getIdFromSp(String url) {
        String key = Uri.parse(url).toString();
        return getIdSharedPref().getLong(key, -1);
    }

    private SharedPreferences getIdSharedPref() {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_TASK_ID_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Values in the id file are written only by putLong, so each one's string form parses as a
     * long.
     */
    private String getURLByIdFromSp(long id) {
        SharedPreferences sp = getIdSharedPref();
        Map<String ,?> allEntries = sp.getAll();
        for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String idStr = String.valueOf(entry.getValue());
            if (id == Long.parseLong(idStr)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void removeDestPath(long id) {
        _destPathMap.remove(id);
        removeDestPathFromSp(id);
    }

    private void removeDestPathFromSp(long id) {
        String key = String.valueOf(id);
        SharedPreferences.Editor editor = getDestPathSharedPref().edit();
        editor.remove(key);
        editor.commit();
    }

    private void removeId(String url) {
        String correctURL = Uri.parse(url).toString();
        _idMap.remove(correctURL);
        removeIdFromSp(url);
    }

    private void removeIdFromSp(String url) {
        String correctURL = Uri.parse(url).toString();
        SharedPreferences.Editor editor = getIdSharedPref().edit();
        editor.remove(correctURL);
        editor.commit();
    }

    private void setDestPath(long id, String dest) {
        _destPathMap.put(id, dest);
        setDestPathToSp(id, dest);
    }

    private void setDestPathToSp(long id, String dest) {
        String key = String.valueOf(id);
        SharedPreferences.Editor editor = getDestPathSharedPref().edit();
        editor.putString(key, dest);
        editor.commit();
    }

    private void setId(String url, long taskId) {
        String correctURL = Uri.parse(url).toString();
        _idMap.put(correctURL, taskId);
        setIdToSp(url, taskId);
    }

    private void setIdToSp(String url, long taskId) {
        String correctURL = Uri.parse(url).toString();
        SharedPreferences.Editor editor = getIdSharedPref().edit();
        editor.putLong(correctURL, taskId);
        editor.commit();
    }
}
