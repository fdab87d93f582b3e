/*
 * Runtime exception whose message quotes the target directory and says it is missing or not a
 * writable directory.
 */
package com.midaza.tools.ptjx.enhance;

import com.midaza.tools.ptjx.PtJxRuntimeException;

import java.io.File;

public class TargetDirectoryNotFound extends PtJxRuntimeException {

    public TargetDirectoryNotFound(File targetDirectory) {
        super("'" + targetDirectory + "' does not exist or is not a writable directory");
    }
}
