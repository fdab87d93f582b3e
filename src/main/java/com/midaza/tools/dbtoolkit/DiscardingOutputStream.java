/*
 * Output stream that drops every byte, used to silence stderr.
 */
package com.midaza.tools.dbtoolkit;

import java.io.OutputStream;

final class DiscardingOutputStream extends OutputStream {
    public void write(int b) {}
}
