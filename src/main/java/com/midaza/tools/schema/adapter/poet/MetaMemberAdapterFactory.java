/*
 * Maps a member handle to its Java adapter, either reusing the one found in ObjectTable or
 * creating one by reflection.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.lib.MemberFactoryMethods;

/* package */
final class MetaMemberAdapterFactory {
  
  static final MetaMemberAdapter getMetaMemberAdapter(MetaClassAdapter mca, int ptHandle) {
    
    // Handle 0 is rejected at once, before any lookup.
    if (ptHandle == 0)
		throw new SchemaRuntimeException("C++ null pointer !!!");
            
	MetaMemberAdapter result= (MetaMemberAdapter)ObjectTable.get(ptHandle);
    Class cl;
    String className;
    
    // On a miss, the handle supplies the adapter class name. That class is loaded from this
    // package, built with its no-argument constructor, bound to the handle and given a schema
    // member through createTarget. Each reflection failure becomes a SchemaRuntimeException
    // carrying the original message.
    if (result == null) {
		className = MemberFactoryMethods.getJavaClassName(ptHandle);
		
		try {
			cl = Class.forName("com.midaza.tools.schema.adapter.poet." + className);
			result = (MetaMemberAdapter)cl.newInstance();
			result.THIS(ptHandle);
			result.createTarget(mca);
		} catch ( ClassNotFoundException e ) {
			throw new SchemaRuntimeException(e.getMessage());
		} catch (InstantiationException e) {
			throw new SchemaRuntimeException(e.getMessage());
		} catch (IllegalAccessException e)
		{
			throw new SchemaRuntimeException(e.getMessage());
		}
	
				
	}
	return result;
  }
}
