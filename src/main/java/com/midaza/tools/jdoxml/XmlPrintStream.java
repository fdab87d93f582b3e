package com.midaza.tools.jdoxml;

import java.io.OutputStream;
import java.util.Date;

class XmlPrintStream extends IndentedPrintStream {
	static final String THIRD_HEADER_LINE = "<!-- FastObjects generated file - do not edit! -->";
	XmlPrintStream() {
	}
	XmlPrintStream(OutputStream out) {
		super(out);
	}
	final protected String getHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + lineSeparator
				+ "<!DOCTYPE jdo SYSTEM \"jdo.dtd\">" + lineSeparator
				+ THIRD_HEADER_LINE + lineSeparator
				+ "<!-- generated on " + new Date().toString() + ". -->"
				+ lineSeparator;
	}
}
