// Stand-in for the host's org.openide.util.MapFormat (openide 3.x): replaces {KEY} in a text by
// the key's value in the map; without exact match, keys are matched ignoring case.
package org.openide.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.Map;

/**
 * Replaces each {key} in the text by the key's value, leaving unknown keys and a '{' without a
 * closing '}' as written; with exact matching off, keys also match ignoring case.
 */
public class MapFormat extends java.text.Format {
    private final Map map;
    private boolean exactMatch = true;

    public MapFormat(Map map) {
        this.map = map;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public StringBuffer format(Object obj, StringBuffer to, FieldPosition pos) {
        String text = String.valueOf(obj);
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            int close = (open < 0) ? -1 : text.indexOf('}', open);
            if (close < 0) {
                to.append(text.substring(i));
                break;
            }
            to.append(text, i, open);
            Object value = lookup(text.substring(open + 1, close));
            to.append(value != null ? value.toString() : text.substring(open, close + 1));
            i = close + 1;
        }
        return to;
    }

    private Object lookup(String key) {
        if (exactMatch || map.containsKey(key))
            return map.get(key);
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (String.valueOf(k).equalsIgnoreCase(key))
                return map.get(k);
        }
        return null;
    }

    public Object parseObject(String source, ParsePosition pos) {
        pos.setIndex(source.length());
        return source;
    }
}
