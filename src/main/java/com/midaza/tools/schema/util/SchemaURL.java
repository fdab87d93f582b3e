/*
 * Wraps a URL parsed from a string spec and exposes its full form, host, path and protocol.
 */
package com.midaza.tools.schema.util;

import com.midaza.rt.net.URL;
import com.midaza.tools.schema.SchemaRuntimeException;

import java.net.MalformedURLException;

public final class SchemaURL { 

	private URL url;

	/**
	 * A malformed spec surfaces as the unchecked SchemaRuntimeException carrying only the original
	 * message, so callers need no throws clause for parsing.
	 */
	public SchemaURL(String spec){
		try{
			url = new URL(spec);
		}catch (MalformedURLException e){
			throw new SchemaRuntimeException(e.getMessage());
		}
	}
	
	public String getCompleteName(){
		return url.toString();
	}
	
	public String getHost(){
		return url.getHost();
	}
	
	/**
	 * Returns the URL path as the name, so it keeps the slashes of the path.
	 */
	public String getName(){
		return url.getPath();
	}

	public String getProtocol(){
		return url.getProtocol();
	}

}
