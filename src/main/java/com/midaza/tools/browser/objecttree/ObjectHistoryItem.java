package com.midaza.tools.browser.objecttree;

/**
 * One entry of the browser's history box: a path of the form class/index/position/object, as the
 * HistoryManager builds it. The text shown in the box and written to the history file is the path.
 */
public class ObjectHistoryItem {
    private final String path;

    public ObjectHistoryItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        return path;
    }
}
