/*
 * Rebuilds a string by copying the text between regex matches and letting a RegExAdapter append
 * whatever should stand in place of each match. Example with \\d+ and an adapter that appends #:
 * a1b22 becomes a#b#.
 */
package com.renletro.foundation.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExUtil
{
    public static String process(String src, String pattern, RegExAdapter adapter)
    {
        // Only the String overload returns null for a null src; the Pattern overload does not
        // check src.
        if (src == null)
        {
            return null;
        }
        final Pattern p = Pattern.compile(pattern);
        return process(src, p, adapter);
    }

    public static String process(String src, Pattern pattern, RegExAdapter adapter)
    {
        StringBuilder sb = new StringBuilder();
        Pattern p = pattern;
        Matcher matcher = p.matcher(src);
        String group = null;
        int startIndex = -1, endIndex = -1, lastIndex = 0;
        while (matcher.find())
        {
            group = matcher.group();
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(src.substring(lastIndex, startIndex));
            adapter.match(group, sb);
            lastIndex = endIndex;
        }
        sb.append(src.substring(lastIndex));
        return sb.toString();
    }

    public interface RegExAdapter
    {
        public void match(String match, StringBuilder sb);
    }
}
