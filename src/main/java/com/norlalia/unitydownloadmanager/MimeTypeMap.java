/*
 * Instance wrapper over the platform's MimeTypeMap singleton; the suffix is given without its dot,
 * as in "mp4".
 */
package com.norlalia.unitydownloadmanager;

/**
 * Gives the MIME type of a file suffix from the platform's table, or null when it has none.
 */
public class MimeTypeMap
{
    public String get(String suffix)
    {
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }
}
