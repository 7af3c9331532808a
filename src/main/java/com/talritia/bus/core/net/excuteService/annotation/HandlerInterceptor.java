package com.talritia.bus.core.net.excuteService.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method as the interceptor. TalritiaServiceObject uses only the first one found
 * that takes (Method, TalritiaHandler, TalritiaClientMessage) and returns boolean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlerInterceptor {

}
