/*
 * Guesses a MIME type from the text after the last dot of a path, e.g. "a/b.tar.gz" gives suffix
 * "gz", which is then looked up in a MimeTypeMap; without a dot the result is null.
 */
package nl.norrato.downloadmanagerplugin;

import com.norlalia.unitydownloadmanager.MimeTypeMap;

public class MimeType {

    public static String getType(String path) {
        String suffix = getSuffix(path);
        if (suffix == null) {
            return null;
        }
        return new MimeTypeMap().get(suffix);
    }

    private static String getSuffix(String path) {
        if (path == null) {
            return null;
        }
        int pos = path.lastIndexOf(".");
        if (pos != -1) {
            return path.substring(pos + 1);
        }
        return null;
    }
}
