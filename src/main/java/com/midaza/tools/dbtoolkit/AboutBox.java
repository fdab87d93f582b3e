/*
 * Shows a modal About dialog: a splash image from a classpath resource, with a version label
 * underneath. The label takes its background colour from the image's bottom-right pixel, so the
 * strip matches the picture. A mouse listener on the image flips a flag in ImageComponent and
 * repaints it, and paint then draws the contributor list over the image while the flag is set.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** about box. */
public class AboutBox extends JDialog
{
    /** creates an aboutbox */
    public AboutBox(Frame parent)
    {
        // The dialog is modal, so it blocks its parent frame until it is closed.
        super(parent,"About",true);
        init();
    }
    private void init()
    {
        URL url = getClass().getResource("j2splash-final.gif");
        ImageIcon icon = new ImageIcon(url);
        ImageComponent ic = new ImageComponent(icon.getImage());
        Image image = icon.getImage();
        
        int icHeight = icon.getIconHeight();
        int icWidth = icon.getIconWidth();

        int[] pixels = new int[1];
        // Grabs a single pixel at (width-1, height-1) into the one-element array, with offset 0
        // and scan size 1.
        PixelGrabber pg = new PixelGrabber(image,icWidth-1,icHeight-1,1,1,pixels,0,1);
        Color color = null;
        try
        {
            pg.grabPixels();
            int pixel = pixels[0];
            int rgb = pixel;
            // The grabbed pixel is in default ARGB layout, so for example 0xFF336699 gives red
            // 0x33, green 0x66, blue 0x99 and alpha 0xFF.
            color = new Color((rgb >> 16) & 0xFF, (rgb >>8) & 0xFF, rgb & 0xFF,
                      (rgb >>24) & 0xFF);
        }
        catch(InterruptedException ex)
        {
            // If the grab is interrupted, orange is used as the label background.
            color = Color.orange;
        }
        
        String versionInfo = null;
        try
        {
            versionInfo = Version.getVersionInfo().getVersionNumberAsString();
        }
        catch (VersionException ex)
        {
            // If version lookup fails, the exception message is shown in place of the version
            // number.
            versionInfo = ex.getMessage();
        }
        // The trailing space keeps the right-aligned text off the dialog's right edge.
        versionInfo = versionInfo + " ";
        JLabel versionLabel = new JLabel(versionInfo,JLabel.RIGHT);
        versionLabel.setBackground(color);
        versionLabel.setForeground(Color.white);
        // A JLabel is not opaque by default, and without this the background colour would not be
        // painted.
        versionLabel.setOpaque(true);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(ic, "Center");
        getContentPane().add(versionLabel, "South");
        // The image component reports a fixed size, so resizing would only add empty space.
        setResizable(false);
        ic.addMouseListener(new AboutBoxMouseListener(ic));

    }
    /** simple mouse listener. */
    public static class AboutBoxMouseListener extends MouseAdapter
    {
        private ImageComponent myImageComponent;
        
        public AboutBoxMouseListener (ImageComponent imageComponent)
        {
            myImageComponent = imageComponent;
        }

        /**
         * When the list is hidden, only a click inside the band x 21 to 799, y 121 to 159 shows
         * it; when it is shown, a click anywhere hides it. For example, a click at (100, 140)
         * shows the list, and a click at (5, 5) then hides it.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (!myImageComponent.isAuthorsVisible()
            && e.getX() > 20 && e.getX() < 800
            && e.getY() > 120 && e.getY() < 160)
            {
                myImageComponent.setAuthorsVisible(true);
                myImageComponent.repaint();
            }
            else if (myImageComponent.isAuthorsVisible())
            {
                myImageComponent.setAuthorsVisible(false);
                myImageComponent.repaint();
            }
        }
    }


    /** component providing an image */
    public static class ImageComponent extends JComponent
    {
        private Image myImage;
        private Dimension myImageSize;
        private boolean myAuthorsVisible;
        public ImageComponent(Image image)
        {
            myImage = image;
            // ImageIcon has already loaded the image, so the width and height read here are the
            // final size.
            myImageSize = new Dimension(myImage.getWidth(null), myImage.getHeight(null));
        }
        public boolean isAuthorsVisible()
        {
            return myAuthorsVisible;
        }
        public void setAuthorsVisible(boolean authorsVisible)
        {
            myAuthorsVisible = authorsVisible;
        }
        /**
         * Maximum, minimum and preferred size all return the image size, which keeps the layout at
         * exactly the picture's dimensions.
         */
        public Dimension getMaximumSize()
        {
            return getPreferredSize();
        }
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }
        public Dimension getPreferredSize()
        {
            return myImageSize;
        }
        /**
         * Draws the image and, while the flag is set, each name in white at x 290. Baselines start
         * at y 15 and step 14 pixels, so the twentieth name lands at y 281.
         */
        public void paint(Graphics g)
        {
            g.drawImage(myImage, 0, 0, null);
            if (isAuthorsVisible())
            {
                g.setColor(Color.white);
                int y = 15;
                for (int i=0; i<contributors.length; i++)
                {
                    g.drawString(contributors[i], 290, y + i * 14);
                }
            }
        }
    }
    /**
     * The names drawn by paint, one per line, in this order.
     */
    private static String[] contributors =
    {
        "Alma Brinkhoff",
        "Bruno Castell",
        "Carla Dornbusch",
        "Detlef Eichwald",
        "Edith Falkner",
        "Fritz Gartmann",
        "Greta Hollweg",
        "Hugo Ilmtal",
        "Ida Jungblut",
        "Kurt Lindqvist",
        "Lotte Moorbach",
        "Max Nordheim",
        "Nora Ostwald",
        "Otto Pfeilring",
        "Paula Quellbach",
        "Rudi Sandberg",
        "Sina Tannhof",
        "Theo Ulmenweg",
        "Uta Vogelsang",
        "Walter Zinnbach"
    };
}
