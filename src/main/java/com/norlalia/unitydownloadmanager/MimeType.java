/*
 * Takes the text after the last dot of a URL or path, for example "mp4" from "a/b.mp4", and
 * returns MimeTypeMap's get result for it; null input or no dot gives null.
 */
package com.norlalia.unitydownloadmanager;

public class MimeType
{
    private static String getSuffix(String src)
    {
        if (src == null)
            return null;

        int index= src.lastIndexOf(".");
        if (index != -1)
            return src.substring(index+1);

        return null;
    }

    public static String getType(String src)
    {
        String suffix = getSuffix(src);
        if (suffix == null)
            return null;

        return new MimeTypeMap().get(suffix);
    }
}
