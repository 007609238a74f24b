/*
 * Rewrites a string by regular expression, copying the text between matches unchanged and letting
 * a callback append whatever should stand in for each match.
 */
package com.renletro.foundation.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExUtil {

    /**
     * 对每个匹配项调用adapter，其余文本原样保留
     * 
     * @param src
     * @param pattern
     * @param adapter
     * @return
     */
    public static String process(String src,
            String pattern,
            RegExAdapter adapter) {
        // A null source returns null before the pattern is compiled, and the pattern string is
        // compiled again on every call.
        if (src == null) {
            return null;
        }
        return process(src, Pattern.compile(pattern), adapter);
    }

    /**
     * 对每个匹配项调用adapter，其余文本原样保留
     * 
     * @param src
     * @param pattern
     * @param adapter
     * @return
     */
    public static String process(String src,
            Pattern pattern,
            RegExAdapter adapter) {
        // lastIndex marks where unmatched text resumes; e.g. src "a1b2" with pattern \d and an
        // adapter appending "#" gives "a#b#", and an adapter that appends nothing deletes each
        // match.
        StringBuilder sb = new StringBuilder();
        Matcher matcher = pattern.matcher(src);
        String group = null;
        int startIndex = -1;
        int endIndex = -1;
        int lastIndex = 0;

        while (matcher.find()) {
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

    /**
     * Receives the matched text and the shared output buffer, appending its replacement directly.
     */
    public interface RegExAdapter {
        public void match(String group, StringBuilder sb);
    }

    class T extends Thread {
    }
}
