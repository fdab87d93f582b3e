/*
 * Runs the Windows post-install for this product from the command line, using the install
 * behaviour inherited from the Windows base class. main takes the Java directory as its first
 * argument and the install directory as its second, prints the configured installer, then runs the
 * install with default outputs.
 */
package com.midaza.tools.customization.navajo;

import com.midaza.product.Product;
import com.midaza.tools.customization.CustomizationException;
import com.midaza.tools.customization.DefaultOutputs;
import com.midaza.tools.customization.Outputs;
import com.midaza.tools.customization.winnt.WindowsAbstractInstall;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The windows specific Navajo post-install task.
 */
public class WindowsPostInstall extends WindowsAbstractInstall
{
    /**
     * Constructor.
     */
    public WindowsPostInstall (Product product)
    {
        super(product);
    }

    /**
     * Constructor.
     */
    public WindowsPostInstall(PrintStream console, Product product)
    {
        super(console, product);
    }

    /**
     * Command line access to installer.
     */
    public static void main(String[] args)
        throws CustomizationException, IOException
    {
        WindowsPostInstall wpi = new WindowsPostInstall(Product.get());
        // Both arguments are required, since args[0] and args[1] are read without a length check.
        wpi.setJavaDir(new File(args[0]));
        wpi.setInstDir(new File(args[1]));
        System.out.println(wpi);
        wpi.runInstall(new DefaultOutputs());
    }

    /**
     * Uninstall does nothing, so only the install step patches files.
     */
    public void runUninstall(Outputs outputs)
        throws CustomizationException
    {
        // void.
    }
}
