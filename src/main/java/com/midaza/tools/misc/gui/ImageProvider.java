/*
 * Lazily created singleton that cuts 16 by 16 icons out of the icons.gif strip beside this class
 * and caches them. getIcon crops the tile at row id and stores it under id + flag * 100. getImage
 * unwraps the cached icon, and putIcon lets callers replace an entry.
 */
package com.midaza.tools.misc.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageProvider implements ImageConstants {
	private static int WIDTH = 16;
	private static int HEIGHT = 16;

	private static ImageProvider instance;
	private static Hashtable cache;
	private Image sourceImage;

	private ImageProvider() {
		URL location = getClass().getResource("icons.gif");
		sourceImage = Toolkit.getDefaultToolkit().createImage(location);
		cache=new Hashtable();
	}

	public Icon getIcon(int id) {
		return getIcon(id, 0);
	}

	public Icon getIcon(int id, int flag) {
		Icon i = (Icon) cache.get(new Integer(id+flag*100));
		if (i != null) {
			return i;
		}

		//= get the image
		CropImageFilter filter = new CropImageFilter(0, id * HEIGHT, WIDTH, HEIGHT);
		Image cropped = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(sourceImage.getSource(), filter));

		//= icon
		ImageIcon imageIcon = new ImageIcon(cropped);
		cache.put(new Integer(id+flag*100), imageIcon);
		return imageIcon;
	}

	public final Image getImage(int id) {
		return getImage(id, 0);
	}

	/**
	 * The cast assumes the cached entry is an ImageIcon, which holds for cropped tiles but not
	 * necessarily for icons placed with putIcon.
	 */
	public Image getImage(int id, int flag) {
		ImageIcon i = (ImageIcon) getIcon(id, flag);
		return i.getImage();
	}

	//++++++++++++++++++++++
	// Factory
	//++++++++++++++++++++++
	public synchronized static ImageProvider getInstance() {
		if (instance == null) {
			instance = new ImageProvider();
		}
		return instance;
	}

	/**
	 * Place an icon in the cache under the given position.
	 */
	public void putIcon(int where,Icon icon) {
		// The key has no flag part, so it matches getIcon(where) with flag 0 and overrides the
		// cropped tile.
		cache.put(new Integer(where), icon);
	}
}
