/*
 * Makes a class a Spring service bean through @Service. The marker is kept at runtime and
 * inherited by subclasses.
 */
package com.talritia.bus.core.net.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Service
@Inherited
public @interface TalritiaMessageController {
}
