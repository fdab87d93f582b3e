/*
 * Runs the ObjectStore Windows post-install from the command line, reporting to System.out. main
 * sets the Java directory from args[0] and the install directory from args[1], prints the
 * installer, and runs the install with default outputs. runInstall only delegates to the Windows
 * base class, which patches the .bat files in the root directory.
 */
package com.midaza.tools.customization.oss;

import com.midaza.product.Product;
import com.midaza.tools.customization.CustomizationException;
import com.midaza.tools.customization.DefaultOutputs;
import com.midaza.tools.customization.Outputs;
import com.midaza.tools.customization.winnt.WindowsAbstractInstall;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * ObjectStore windows post-installer.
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
     * Runs the post-install.
     */
    public static void main(String[] args)
        throws CustomizationException, IOException
    {
        // Unlike the single-argument constructor, this one passes System.out as the console.
        WindowsPostInstall wpi = new WindowsPostInstall(System.out, Product.get());
        wpi.setJavaDir(new File(args[0]));
        wpi.setInstDir(new File(args[1]));
        System.out.println(wpi);
        wpi.runInstall(new DefaultOutputs());
    }

    public void runInstall(Outputs outputs)
        throws CustomizationException
    {
        super.runInstall(outputs);
    }

    /**
     * Uninstall does nothing, so nothing is undone after an install.
     */
    public void runUninstall(Outputs outputs)
        throws CustomizationException
    {
        // void.
    }
}
