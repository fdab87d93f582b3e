package com.midaza.tools.customization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Properties are loaded once and cached; writing uses that cached object.
 */
public class PatchablePropertiesFile extends PatchableFile {
	/**
	 * Cache of properties (or null if not yet created)
	 */
	private Properties props;

	/** Constructor */
	public PatchablePropertiesFile(File file) {
		super(file);
	}

	/**
	 * Constructor
	 * @param filenameOfFile String
	 */
	public PatchablePropertiesFile(String filenameOfFile) {
		this(new File(filenameOfFile));
	}

	public Properties getProperties() throws IOException {
		if (props == null) {
			props = new Properties();
			FileInputStream inStream =
				new FileInputStream(getFile());
			try {
				props.load(inStream);
			} finally {
				inStream.close();
			}
		}
		return props;
	}

	/**
	 * Write the properties to the file with a header naming the current date.
	 */
	public void writeFromProperties() throws IOException {
		writeFromProperties("rewritten on " + new Date()); //$NON-NLS-1$
	}

	/**
	 * Write the properties to the file, after making a temp backup.
	 */
	public void writeFromProperties(String headerString) throws IOException {
		copyToTempBackup();
		OutputStream o = new FileOutputStream(file);
		// props must first be loaded by getProperties, otherwise it is null here.
		try {
			props.store(o, headerString);
		} finally {
			o.close();
		}
	}
}
