/*
 * Runtime-retained class annotation giving a message type's main and sub code, which the message
 * constructor reads; both default to zero.
 */
package com.talritia.bus.core.net.protocol.message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Protocol {
	byte mainType() default 0x0;

	byte subType() default 0x0;

}
