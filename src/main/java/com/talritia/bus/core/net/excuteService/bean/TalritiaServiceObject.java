package com.talritia.bus.core.net.excuteService.bean;

import com.talritia.bus.core.net.exception.ProtocolException;
import com.talritia.bus.core.net.excuteService.annotation.HandlerInterceptor;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class TalritiaServiceObject {
	
	private static final Logger log = LoggerFactory.getLogger(TalritiaServiceObject.class);

	private Method interceptor;
	private Object serviceObject;
	
	public TalritiaServiceObject(Object messageService) {
		serviceObject = messageService;

		ReflectionUtils.doWithMethods(messageService.getClass(), new ReflectionUtils.MethodCallback() {
			@Override
			public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
				if (method.isAnnotationPresent(HandlerInterceptor.class)) {
					final Class<?>[] pTypes = method.getParameterTypes();
					
					// Candidate methods are visited in the order given by ReflectionUtils, so
					// which of several matching methods wins depends on that order.
					if (interceptor == null && pTypes.length == 3
							 && (Method.class.isAssignableFrom(pTypes[0]) 
									 && TalritiaHandler.class.isAssignableFrom(pTypes[1]) 
									 && TalritiaClientMessage.class.isAssignableFrom(pTypes[2]))
									 			&& (boolean.class.isAssignableFrom(method.getReturnType())
												 		|| Boolean.class.isAssignableFrom(method.getReturnType()))) {
								interceptor = method;
					}
				}
			}
		});
	}
	
	/**
	 * 调用拦截器对CLIENT消息进行调用之前的校验.
	 * 
	 * @param method
	 * @param handler
	 * @param message
	 * @return 是否需要通过指定方法调用这条消息.
	 * @throws ProtocolException 如果拦截器队这条消息做出了允许有效处理并可以被通知的规则.
	 * @throws InvocationTargetException 拦截器抛出的异常, 调用方像处理方法的异常一样回复.
	 */
	public boolean invokeInterceptor(Method method, TalritiaHandler handler, TalritiaClientMessage message)
			throws ProtocolException, InvocationTargetException {
		if (interceptor == null) {
			return true;
		}
		try {
			Object ret = interceptor.invoke(serviceObject, method, handler, message);
			
			// A null or non-Boolean result lets the message through.
			if (!(ret instanceof Boolean)) {
				return true;
			}
			return (Boolean) ret;
		} catch (InvocationTargetException e) {
			// An exception thrown by the interceptor goes to the caller, which answers a
			// ProtocolException with an error message, as for a handler method.
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and the message is blocked.
			if (e instanceof ProtocolException) {
				throw (ProtocolException) e;
			}
			log.error(e.toString(), e);
		}
		
		return false;
	}

	/**
	 * @param interceptor the interceptor to set
	 */
	public void setInterceptor(final Method interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * @param serviceObject the serviceObject to set
	 */
	public void setServiceObject(final Object serviceObject) {
		this.serviceObject = serviceObject;
	}

	/**
	 * @return the interceptor
	 */
	public Method getInterceptor() {
		return interceptor;
	}

	/**
	 * @return the serviceObject
	 */
	public Object getServiceObject() {
		return serviceObject;
	}

}
