// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack.util;

public class StringUtils {
    /** Escapes &lt; &gt; &amp; &quot; and &apos;, leaving character references alone; null stays null. */
    public static String escapeForXML(String string) {
        if (string == null) return null;
        StringBuilder out = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                case '&':
                    int end = string.indexOf(';', i);
                    if (string.startsWith("&#", i) && end > i + 2 && string.substring(i + 2, end).matches("x?[0-9a-fA-F]+")) {
                        out.append(c);
                    } else {
                        out.append("&amp;");
                    }
                    break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
