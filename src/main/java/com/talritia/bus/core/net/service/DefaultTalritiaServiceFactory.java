/*
 * Maps message codes to a service object, a handler method and a message class, filled by
 * registerTalritiaService through reflection on annotations and read by the getters. Registration
 * first binds each TalritiaServiceClass.noExecuteFor code to the service with no method. It then
 * scans the public methods marked TalritiaMessageHandler, checks their signature and claims the
 * code of the second parameter's message type. A code that already has a method makes the second
 * handler fail. A code bound with no method quietly skips the handler, so noExecuteFor wins even
 * over the same service's own handlers.
 */
package com.talritia.bus.core.net.service;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.handler.TalritiaHandlerListener;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTalritiaServiceFactory implements TalritiaServiceFactory {
    /**
     * Registered objects in order, used for the duplicate check and for handler injection.
     */
    private List<Object> serviceObjects = new ArrayList<Object>();
    /**
     * Every map is keyed by the short code from getMsgCode() of a freshly made message instance.
     */
    private Map<Short, Object> msg2service = new HashMap<Short, Object>();
    private Map<Short, Method> msg2method = new HashMap<Short, Method>();
    private Map<Short, Class<? extends TalritiaMessage>> msg2Class = new HashMap<Short, Class<? extends TalritiaMessage>>();
    
    /**
     * This factory does not use Spring, so the call has no effect.
     */
    public void registerTalritiaServiceInSpring(Class serviceClass) throws Exception{
    	//just do nothing
    }

    public void registerTalritiaService(Object service) throws Exception {
        if (service == null) {
            throw new IllegalArgumentException("serivce object con't be null!");
        }
        // contains uses equals, so an object equal to a registered one is rejected too.
        if (serviceObjects.contains(service)) {
            throw new Exception(String.format("服务 %1$s 已经存在，注册失败", service.getClass().getName()));
        }
        serviceObjects.add(service);
        TalritiaServiceClass serviceClass = null;
        try {
        	serviceClass =  service.getClass().getAnnotation(TalritiaServiceClass.class);
        } catch (Exception e1) {
        	System.out.println(service.getClass().getCanonicalName());
        	e1.printStackTrace();
        	throw e1;
        }

        if (serviceClass != null) {
            // Each noExecuteFor code is bound to this service with no method, so
            // getTalritiaServiceMethod returns null for it. An existing message class for the code
            // is kept.
            Class<? extends TalritiaMessage>[] noExecute = serviceClass.noExecuteFor();
            if (noExecute != null) {
                for (Class<? extends TalritiaMessage> clazz : noExecute) {
                    TalritiaMessage msgObject = null;
                    try {
                        // Message classes need an accessible no-arg constructor, because an
                        // instance is made only to read its code.
                        msgObject = clazz.newInstance();
                    } catch (InstantiationException e) {
                        throw new Exception(clazz.getName() + " 实例化失败，检查是否定义了默认构造函数！");
                    } catch (IllegalAccessException e) {
                        throw new Exception(clazz.getName() + " 实例化失败，检查默认构造函数是否为public");
                    }
                    // Negative codes are rejected here, but handler codes further down are not
                    // checked.
                    if (msgObject.getMsgCode() < 0) {
                        throw new Exception(clazz.getName() + " 协议号错误定义错误，必须大于0");
                    } else {
                        // A class already registered for the code is kept, so a handler's message
                        // class is not replaced.
                        if (!msg2Class.containsKey(msgObject.getMsgCode())) {
                        	msg2Class.put(msgObject.getMsgCode(), clazz);
                        }
                        // This overrides any earlier binding. For example, if service A handles
                        // code 5 and service B then lists code 5 in noExecuteFor,
                        // getTalritiaServiceObject(5) returns B and getTalritiaServiceMethod(5)
                        // returns null.
                        msg2service.put(msgObject.getMsgCode(), service);
                        msg2method.remove(msgObject.getMsgCode());
                    }
                }
            }
        }
        // getMethods returns public methods only, including inherited ones, so a non-public
        // handler is never found.
        Method[] methods = service.getClass().getMethods();
        for (Method method : methods) {
        	TalritiaMessageHandler serviceAno = method.getAnnotation(TalritiaMessageHandler.class);
            if (serviceAno != null) {
            	
            	// A handler takes exactly two parameters: a TalritiaHandler, then a module or
            	// client message type.
            	Class<?>[] params = method.getParameterTypes();
            	if(params.length != 2){
            		throw new Exception("服务" + service.getClass().getName() + "注册失败， 方法 " + method.getName() + " 的参数个数只能为2");
            	}

            	// isBelongClass accepts the type itself, any superclass, or any interface
            	// implemented anywhere in the hierarchy.
            	if(!isBelongClass(params[0], TalritiaHandler.class)){
                	throw new Exception("服务" + service.getClass().getName() + "注册失败，方法 " + method.getName() + " 的第一个参数必须继承 " + TalritiaHandler.class.getName() + " 接口");
            	}

            	Class<?> clazz = params[1];
            	if(!isBelongClass(clazz, TalritiaModuleMessage.class) && !isBelongClass(clazz, TalritiaClientMessage.class)){
                	throw new Exception("服务" + service.getClass().getName() + "注册失败， 方法 " + method.getName() + " 的第二个参数必须继承 " + TalritiaModuleMessage.class.getName() + " 或 " + TalritiaClientMessage.class.getName());
            	}

        		
                TalritiaMessage msgObject = null;
                try {
                    msgObject = (TalritiaMessage) clazz.newInstance();
                } catch (InstantiationException e) {
                    throw new Exception(clazz.getName() + " 实例化失败，检查是否定义了默认构造函数！");
                } catch (IllegalAccessException e) {
                    throw new Exception(clazz.getName() + " 实例化失败，检查默认构造函数是否为public");
                }

                // A code with a method is a conflict and throws; a code without one was set by
                // noExecuteFor, so this handler is left unregistered.
                if (msg2service.containsKey(msgObject.getMsgCode())) {
                	if (msg2method.containsKey(msgObject.getMsgCode())) {
                        Object dupService = msg2service.get(msgObject.getMsgCode());
                        Method dupMethod = msg2method.get(msgObject.getMsgCode());
                        throw new Exception(String.format("注册服务 %1$s失败，%2$s 所使用的协议号 [%3$s] 已经被 服务 %4$s 的%5$s方法占用", service.getClass().getName(), method.getName(), msgObject.getTypeString(), dupService.getClass().getName(), dupMethod.getName()));
                	}
                } else {
                	// The three maps are set together, so a code with a method always has a
                	// service and a class.
                	msg2service.put(msgObject.getMsgCode(), service);
                	msg2Class.put(msgObject.getMsgCode(), msgObject.getClass());
                	msg2method.put(msgObject.getMsgCode(), method);
                }
            }
        }
    } 
    
	
	/**
	 * Starts the superclass walk at the class itself, keeping it as the origin for the interface
	 * search.
	 */
	private boolean isBelongClass(Class<?> class1, Class<?> class2) {
		return isBelongClass(class1, class1, class2);
	}
	
	/**
	 * Climbs one superclass per call; srcClass stays fixed so the interface search covers the
	 * whole hierarchy.
	 */
	private boolean isBelongClass(Class<?> srcClass, Class<?> superClass, Class<?> dstClass) {
		if(superClass.equals(dstClass)){
			return true;
		}
		
		// The climb ended at Object, or the type is an interface or primitive, so only interfaces
		// can still match.
		if(superClass.getSuperclass() == null ){
			return this.isBelongInterface(srcClass, dstClass);
		}
		
		if(superClass.getSuperclass().equals(dstClass)){
			return true;
		}

		return isBelongClass(srcClass, superClass.getSuperclass(), dstClass);
	}
	
	/**
	 * Depth-first: each interface and its super-interfaces are checked, then the search repeats on
	 * the superclass, so interfaces inherited from a parent class also match.
	 */
	private boolean isBelongInterface(Class<?> srcClass, Class<?> dstInterface){
		for(Class<?> localClass : srcClass.getInterfaces()){
			if(localClass.equals(dstInterface)){
				return true;
			}
			if(isBelongInterface(localClass, dstInterface)){
				return true;
			}
		}
		if(srcClass.getSuperclass() != null){
			return isBelongInterface(srcClass.getSuperclass(), dstInterface);
		}
		return false;
	}
   
    
    /**
     * Only objects registered before this call receive the handler; later registrations are not
     * updated.
     */
    public void injectTalritiaHandler(TalritiaHandler handler) {
        for (Object obj : serviceObjects) {
            if (obj instanceof TalritiaHandlerListener) {
                ((TalritiaHandlerListener) obj).initTalritiaHandler(handler);
            }
        }
    }

    /**
     * 根据协议号找到相应的消息实例
     * 
     * @throws Exception 
     *          如果消息实例不存在，抛出{@link UnknownMessageException}
     */
    public TalritiaMessage getTalritiaMessage(short msgCode) throws Exception {
    	// An unknown code fails with the code written as four hex digits, for example 26 appears
    	// as [001A].
    	Class<? extends TalritiaMessage> clazz = msg2Class.get(msgCode);
        if (clazz == null) {
            throw new UnknownMessageException(String.format("没有找到协议号 [%1$04X] 对应的解析类", msgCode));
        } else {
            // A new message is made for each call, so callers never share one instance.
            return clazz.newInstance();
        }
    }

    /**
     * 根据协议号找到对应的服务对象
     */
    public Object getTalritiaServiceObject(short msgCode) {
        // Returns null for an unknown code.
        return msg2service.get(msgCode);
    }
    
    /**
     * 根据协议号找到对应的执行方法
     */
    public Method getTalritiaServiceMethod(short msgCode) {
        // Returns null both for unknown codes and for codes bound through noExecuteFor.
        return msg2method.get(msgCode);
    }
}
