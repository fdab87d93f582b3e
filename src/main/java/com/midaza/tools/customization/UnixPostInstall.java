/*
 * Command-line entry point that builds an installer for the current product reporting to standard
 * output, sets the Java and installation directories from the first two arguments, then calls
 * runUninstall with default outputs.
 */
package com.midaza.tools.customization;

import com.midaza.product.Product;
import com.midaza.tools.customization.unix.UnixAbstractInstall;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class UnixPostInstall extends UnixAbstractInstall {

    public UnixPostInstall(Product product) {
        super(product);
    }

    public UnixPostInstall(PrintStream argOut, Product product) {
        super(argOut, product);
    }

    /**
     * Needs at least two arguments; with fewer, indexing args throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws CustomizationException,
	    IOException {
        UnixPostInstall installer = new UnixPostInstall(System.out, Product
                .get());

        installer.setJavaDir(new File(args[0]));
        installer.setInstDir(new File(args[1]));

        installer.runUninstall(new DefaultOutputs());
    }

    public void runUninstall(Outputs theOutputs) throws CustomizationException {
    }
}
