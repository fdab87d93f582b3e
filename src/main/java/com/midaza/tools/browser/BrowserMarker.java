/*
 * An empty package-private class with no fields, methods or behavior.
 */
package com.midaza.tools.browser;

class BrowserMarker {
}
