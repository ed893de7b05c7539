/*
 * Joins and splits '&'-separated key=value parameter strings, and resolves a reference against a
 * base that is either a local path or a URL. combineParameters and parseParameters mirror each
 * other: a pair with a null or empty value is written as a bare key, and a bare key is read back
 * with an empty value. resolve picks its branch from the base's first character and the
 * reference's prefix. If any step throws, it falls back to joining at the base's last slash.
 */
package com.galleno.common;

import android.util.Pair;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Uri
{
    public static String combineParameters(List<Pair<String, String>> parameters)
    {
        // Pairs are written in list order with '&' only between them, so [("a","1"),("b","")]
        // gives "a=1&b"; a null list gives "".
        StringBuilder sb = new StringBuilder();
        if (parameters != null)
            for(Pair<String, String> pair : parameters)
            {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(pair.first);
                if (pair.second != null && !pair.second.isEmpty())
                    sb.append('=').append(pair.second);
            }

        return sb.toString();
    }

    public static List<Pair<String, String>> parseParameters(String parms)
    {
        List<Pair<String, String>> ret = new ArrayList<>();
        if (parms != null && !parms.isEmpty())
            for(String kv : parms.split("&"))
            {
                // split drops trailing empty parts, so "a=" yields one part and becomes ("a","");
                // "a=b=c" yields three parts and is skipped.
                String[] kvarray = kv.split("=");
                if (kvarray.length == 1)
                    ret.add(new Pair<String, String>(kvarray[0], ""));
                else if (kvarray.length == 2)
                    ret.add(new Pair<String, String>(kvarray[0], kvarray[1]));
            }

        return ret;
    }

    /**
     * A path starting with '/' is treated as a local file; anything else as a URL. For example,
     * "/media/list.m3u" with "a.ts" gives "/media/a.ts" unless "/media/list.m3u" is an existing
     * directory. An http or https address as the second path is returned as it is.
     */
    public static String resolve(String absolutePath, String relativeOrAbsolutePath)
    {
        String ret;
        try
        {
            if (absolutePath.charAt(0) == '/')
            {
                if (relativeOrAbsolutePath.length() > 1 && relativeOrAbsolutePath.charAt(0) == '/' ||
                    relativeOrAbsolutePath.startsWith("http:") || relativeOrAbsolutePath.startsWith("https:"))
                    ret = relativeOrAbsolutePath;
                else
                {
                    File f = new File(absolutePath);
                    // The file system is consulted, so the same strings resolve differently
                    // depending on whether the base exists as a directory.
                    if (f.isDirectory())
                        ret = (absolutePath.endsWith("/") ? absolutePath : absolutePath + '/') + relativeOrAbsolutePath;
                    else
                    {
                        int i = absolutePath.lastIndexOf('/');
                        ret = absolutePath.substring(0, i + 1) + relativeOrAbsolutePath;
                    }
                }
            }
            else if (relativeOrAbsolutePath.length() > 6 && (relativeOrAbsolutePath.substring(0, 5).equals("http:") ||
                 relativeOrAbsolutePath.substring(0, 6).equals("https:")))
                ret = relativeOrAbsolutePath;
            else if (relativeOrAbsolutePath.length() > 1 && relativeOrAbsolutePath.charAt(0) == '/')
            {
                URL url = new URL(absolutePath);
                String prot = url.getProtocol();
                String host = url.getHost();
                int port = url.getPort();
                ret = prot + "://" + host + ":" + (port <= 0 ? url.getDefaultPort() : port) +
                    relativeOrAbsolutePath;
            }
            else
            {
                int i = absolutePath.lastIndexOf('/');
                if (i > 8)
                    ret = absolutePath.substring(0, i + 1) + relativeOrAbsolutePath;
                else
                    ret = absolutePath + '/' + relativeOrAbsolutePath;
            }
        }
        catch (Exception e)
        {
            // A malformed base URL or any other exception ends up here, and the same last-slash
            // rule applies.
            int i = absolutePath.lastIndexOf('/');
            if (i > 8 || absolutePath.charAt(0) == '/')
                ret = absolutePath.substring(0, i + 1) + relativeOrAbsolutePath;
            else
                ret = absolutePath + '/' + relativeOrAbsolutePath;
        }

        return ret;
    }
}
