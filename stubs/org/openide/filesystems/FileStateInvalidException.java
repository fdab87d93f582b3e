// Stand-in for the host's org.openide.filesystems.FileStateInvalidException (openide 3.x).
package org.openide.filesystems;

public class FileStateInvalidException extends java.io.IOException {
}
