/*
 * Defines a fixed set of language constants that register themselves by name in a shared map while
 * they are constructed, so get resolves a tag to its constant and getTags lists every registered
 * tag. Unknown tags raise NonExistingException.
 */
package com.midaza.tools.ptj.configuration;

import java.util.HashMap;
import java.util.Map;

public class Language {

	/**
	 * Declared before the constants, so static initialization creates the map before their
	 * constructors put into it; moving it below them would make those constructors fail.
	 */
	private static Map stringToType = new HashMap();

	public static final Language ENGLISH = new Language("en");
	public static final Language DEFAULT = new Language("default");

	private String name;

	private Language(String name) {
		this.name = name;
		this.stringToType.put(name, this);
	}

	/**
	 * A null or unregistered name finds no entry and raises NonExistingException.
	 */
	public static Language get(String name) throws NonExistingException {
		Language type = (Language)stringToType.get(name);
		if (type != null) {
			return type;
		}
		throw new NonExistingException(name);
	}

	/**
	 * Tags come out in HashMap order, not declaration order.
	 */
	public static String[] getTags() {
  	return (String[])stringToType.keySet().toArray(new String[0]);
  }

	public static class NonExistingException extends Exception {
  	NonExistingException(String name) {
  	  super(new StringBuffer(String.valueOf(name)).append(" is not recognized as a language").toString());
  	}
	}

	public static void main(String[] args) {
  	Language.getTags();
  	System.out.println();
  }

	public String toString() {
		return this.name;
	}

}
