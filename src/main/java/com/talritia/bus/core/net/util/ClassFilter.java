/*
 * A predicate that decides whether a given class is accepted.
 */
package com.talritia.bus.core.net.util;

public interface ClassFilter {
	public boolean accept(Class clazz);
}
