/*
 * Runtime class annotation that lists message types. DefaultModuleService lists its two login
 * request types here.
 */
package com.talritia.bus.core.net.service;

import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TalritiaServiceClass {
	/**
	 * This element has no default, so every use of the annotation must supply the array, even if
	 * it is empty.
	 */
	public abstract Class<? extends TalritiaMessage>[] noExecuteFor();
}
