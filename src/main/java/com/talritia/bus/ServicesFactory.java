/*
 * Declares a lookup that returns a service object for a given class.
 */
package com.talritia.bus;

public interface ServicesFactory {
	
	public Object getService(Class clz);

}
