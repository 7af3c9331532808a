/*
 * Spring-managed factory that finds classes marked TalritiaMessageController, gets one instance of
 * each and maps message codes to a controller name, a handler method and a message class. scan
 * walks every class under a package on the classpath, while registerTalritiaService and
 * registerTalritiaServiceInSpring register a single class. Each class goes through
 * injectController: store the instance, apply noExecuteFor codes, then register handler methods.
 * Codes map to the controller's simple class name, which is resolved through controllerMap at
 * lookup time, so two controllers with the same simple name conflict even in different packages.
 * Handlers take two or three parameters, the optional third being an IoSession.
 */
package com.talritia.bus.core.net.service;

import com.talritia.bus.core.net.exception.UnknownMessageException;
import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.handler.TalritiaHandlerListener;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

@Service
public class TalritiaAnnotationFactory implements TalritiaServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(TalritiaAnnotationFactory.class);

    private String scanPackageName;

    /**
     * Keyed by simple class name; addController rejects a name already present.
     */
    private Map<String, Object> controllerMap = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * A code maps to a controller name, not an object. getTalritiaServiceObject resolves the name
     * through controllerMap.
     */
    private Map<Short, String> requestMap = Collections.synchronizedMap(new HashMap<Short, String>());

    private Map<Short, Method> methodMap = Collections.synchronizedMap(new HashMap<Short, Method>());

    /**
     * The message class for each code, instantiated anew by getTalritiaMessage.
     */
    private Map<Short, Class<? extends TalritiaMessage>> msg2Class = new HashMap<Short, Class<? extends TalritiaMessage>>();

    /**
     * Set by scan even when some classes failed, because per-class errors there are only logged.
     */
    private boolean init = false;

	/**
	 * Filled only when Spring builds this bean; it stays null for an instance made with new.
	 */
	@Autowired
	private ApplicationContext springContext;
    
    public TalritiaAnnotationFactory() {

    }

    public void scan(String scanPackageName) {
        this.scanPackageName = scanPackageName;
        scanPackageName(scanPackageName);
        init = true;
    }
    
    private void scanPackageName(String packageName) {
        List<Class> classSet = new ArrayList<Class>();
        Resource[] rs = null;
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try{
           String pattern = String.format("%s%s%s", ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX, ClassUtils.convertClassNameToResourcePath(packageName), "/**/*.class");
           rs = resolver.getResources(pattern);
        }catch(IOException e){
           e.printStackTrace();
        }
        
        // Class files are read as metadata first; Class.forName then loads and initializes each
        // class, running its static initializers.
        CachingMetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
        for(Resource r:rs){
        	MetadataReader reader = null;
            try {
                reader = readerFactory.getMetadataReader(r);
                String cn = reader.getClassMetadata().getClassName();
                classSet.add(Class.forName(cn));
            } catch (IOException | ClassNotFoundException e) {
                // A class that cannot be read or loaded is logged and skipped.
                log.error("load class {} metadata error",r.getFilename());
            }
        }

        for (Class clazz : classSet) {
            try {
                // A null service object makes addController get the instance itself; an exception
                // is logged so the rest of the scan continues.
                injectController(clazz, null);
            } catch (Exception e) {
                log.error(e.toString(), e);
            }

        }
    }

    private void injectController(Class<?> clazz, Object serviceObject) throws Exception {
        TalritiaMessageController controller = null;
        try {
        	// Only classes annotated @TalritiaMessageController are registered; every other scanned
        	// class is ignored.
        	controller =  clazz.getAnnotation(TalritiaMessageController.class);
        } catch (Exception e) {
        }
    
        if (controller == null) {
            return;
        }
        // The controller is stored before any codes are bound, so a duplicate simple name aborts
        // before it can claim codes.
        addController(clazz.getSimpleName(), clazz, serviceObject);

        TalritiaServiceClass serviceClass = null;
        try {
        	serviceClass =  clazz.getAnnotation(TalritiaServiceClass.class);
        } catch (Exception e1) {
        	System.out.println(clazz.getCanonicalName());
        	e1.printStackTrace();
        	throw e1;
        }
        
        if(serviceClass != null){
        	// noExecuteFor is applied before the methods, so this controller's own handlers for
        	// those codes are later skipped.
        	initServiceClass(serviceClass, clazz);
        }
        initMethod(clazz);
    }

    private void initServiceClass(TalritiaServiceClass serviceClass, Class<?> controllerClazz) throws Exception {
        if (serviceClass != null) {
            Class<? extends TalritiaMessage>[] noExecute = serviceClass.noExecuteFor();
            if (noExecute != null) {
                for (Class<? extends TalritiaMessage> clazz : noExecute) {
                    TalritiaMessage msgObject = null;
                    try {
                        msgObject = clazz.newInstance();
                    } catch (InstantiationException e) {
                        // The exception carries only the message class name, unlike the handler
                        // checks below.
                        throw new Exception(clazz.getName());
                    } catch (IllegalAccessException e) {
                        throw new Exception(clazz.getName());
                    }
                    if (msgObject.getMsgCode() < 0) {
                        throw new Exception(clazz.getName());
                    } else {
                        if (!msg2Class.containsKey(msgObject.getMsgCode())) {
                            msg2Class.put(msgObject.getMsgCode(), clazz);
                        } 
                        // This overrides an earlier binding. For example, if controller A handles
                        // code 7 and controller B then lists code 7 in noExecuteFor, requestMap
                        // maps 7 to B's name and methodMap no longer holds 7, so lookups return B
                        // and a null method.
                        requestMap.put(msgObject.getMsgCode(), controllerClazz.getSimpleName());
                        methodMap.remove(msgObject.getMsgCode());
                    }
                }
            }
        }
    }

    private void addController(String simpleName, Class<?> clazz, Object serviceObject) throws Exception {
        if (controllerMap.containsKey(simpleName)) {
            throw new Exception(simpleName + "已经注册过");
        } else {
            try {
            	// An object handed to registerTalritiaService is stored as it is.
            	Object controller = serviceObject;
                // AnnotationUtils finds @Service whether it is placed directly or through a
                // meta-annotation.
                Service service = AnnotationUtils.getAnnotation(clazz, Service.class);
                if (controller == null && service != null && springContext != null) {
                	// The bean is looked up by type; a class that is not in the context fails with
                	// NoSuchBeanDefinitionException.
                	controller = springContext.getBean(clazz);
                } else if (controller == null) {
                	// A class that is not a @Service, or any class when this factory was made with
                	// new and has no springContext, needs a public no-arg constructor.
                	controller = clazz.getConstructor().newInstance();
                }
                // The controller is stored only once an instance exists.
                controllerMap.put(simpleName, controller);
                log.info(String.format("controller: %s Added", controller.getClass().getName()));
            } catch (NoSuchBeanDefinitionException e) {
                // not stored, so its codes are not registered either
                throw new Exception(simpleName + "不是Spring容器中的bean", e);
            } catch (Exception e) {
                // Any other failure, such as a missing public no-arg constructor, is wrapped with
                // the class's simple name.
                throw new Exception(simpleName + "初始化失败", e);
            }

        }
    }

    private void initMethod(Class<?> clazz) throws Exception {
        // Only public methods are scanned, inherited ones included.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            TalritiaMessageHandler serviceAno = method.getAnnotation(TalritiaMessageHandler.class);
            if (serviceAno != null) {
            	
            	Class<?>[] params = method.getParameterTypes();
            	// For example, handle(TalritiaHandler, SomeClientMessage, IoSession) passes, while
            	// a one-parameter method throws.
            	if(params.length < 2 || params.length > 3){
            		throw new Exception("服务" + clazz.getName() + "注册失败， 方法 " + method.getName() + " 的参数个数只能为2或3个");
            	}

            	if(!isBelongClass(params[0], TalritiaHandler.class)){
                	throw new Exception("服务" + clazz.getName() + "注册失败，方法 " + method.getName() + " 的第一个参数必须继承 " + TalritiaHandler.class.getName() + " 接口");
            	}

            	Class<?> msgClazz = params[1];
            	if(!isBelongClass(msgClazz, TalritiaModuleMessage.class) && !isBelongClass(msgClazz, TalritiaClientMessage.class)){
                	throw new Exception("服务" + clazz.getName() + "注册失败， 方法 " + method.getName() + " 的第二个参数必须继承 " + TalritiaModuleMessage.class.getName() + " 或 " + TalritiaClientMessage.class.getName());
            	}

            	if(params.length == 3){
            		if(!isBelongClass(params[2], IoSession.class)){
                    	throw new Exception("服务" + clazz.getName() + "注册失败， 方法 " + method.getName() + " 的第三个参数必须继承 " + IoSession.class.getName() + " 或 " + TalritiaClientMessage.class.getName());
            		}
            	}
        		
                TalritiaMessage msgObject = null;
                try {
                    // The message is made only to read its code, so its class needs an accessible
                    // no-arg constructor.
                    msgObject = (TalritiaMessage) msgClazz.newInstance();
                } catch (InstantiationException e) {
                    throw new Exception(msgClazz.getName() + " 实例化失败，检查是否定义了默认构造函数！");
                } catch (IllegalAccessException e) {
                    throw new Exception(msgClazz.getName() + " 实例化失败，检查默认构造函数是否为public");
                }

                // An existing code with a method throws, naming the other controller by its simple
                // name; one without a method came from noExecuteFor and this handler is skipped.
                if (requestMap.containsKey(msgObject.getMsgCode())) {
                    if (methodMap.containsKey(msgObject.getMsgCode())) {
                        Object dupController = requestMap.get(msgObject.getMsgCode());
                        Method dupMethod = methodMap.get(msgObject.getMsgCode());
                        throw new Exception(String.format("注册服务 %1$s失败，%2$s 所使用的协议号 [%3$s] 已经被 服务 %4$s 的%5$s方法占用", clazz.getName(), method.getName(), msgObject.getTypeString(), dupController.toString(), dupMethod.getName()));
                    }
                } else {
                	// The three maps are set together, so a code with a method always has a
                	// controller name and a class.
                	requestMap.put(msgObject.getMsgCode(), clazz.getSimpleName());
                    methodMap.put(msgObject.getMsgCode(), method);
                    msg2Class.put(msgObject.getMsgCode(), msgObject.getClass());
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
	 * Climbs one superclass per call; reaching Object, or an interface or primitive, falls back to
	 * the interface search from the original class.
	 */
	private boolean isBelongClass(Class<?> srcClass, Class<?> superClass, Class<?> dstClass) {
		if(superClass.equals(dstClass)){
			return true;
		}
		
		if(superClass.getSuperclass() == null ){
			return this.isBelongInterface(srcClass, dstClass);
		}
		
		if(superClass.getSuperclass().equals(dstClass)){
			return true;
		}

		return isBelongClass(srcClass, superClass.getSuperclass(), dstClass);
	}
	
	/**
	 * Depth-first over each interface and its super-interfaces, then the superclass, so interfaces
	 * inherited from a parent class also match.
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
     * The given object is stored as is; its class must still be marked TalritiaMessageController,
     * or nothing is registered. A null service fails at getClass.
     */
    public void registerTalritiaService(Object service) throws Exception {
       injectController(service.getClass(), service);   
    }

    public void registerTalritiaServiceInSpring(Class serviceClass) throws Exception{
    	injectController(serviceClass, null);  
    }

    /**
     * Only controllers already in controllerMap receive the handler.
     */
    public void injectTalritiaHandler(TalritiaHandler handler) {
        for (Object obj : controllerMap.values()) {
            if (obj instanceof TalritiaHandlerListener) {
                ((TalritiaHandlerListener) obj).initTalritiaHandler(handler);
            }
        }
    }

    /**
     * 根据协议号找到相应的消息实例
     */
    public TalritiaMessage getTalritiaMessage(short msgCode) throws Exception {
    	// An unknown code fails with the code written as four hex digits, for example 26 appears
    	// as [001A].
    	Class<? extends TalritiaMessage> clazz = msg2Class.get(msgCode);
        if (clazz == null) {
            throw new UnknownMessageException(String.format("没有找到协议号 [%1$04X] 对应的解析类", msgCode));
        } else {
            return clazz.newInstance();
        }
    }

    /**
     * 根据协议号找到对应的控制器对象
     */
    public Object getTalritiaServiceObject(short msgCode) {
        // Two lookups: the code gives a controller name, then the name gives the stored instance.
        String controllerName = requestMap.get(msgCode);
        if (controllerName != null) {
            return controllerMap.get(controllerName);
        } else {
            return null;
        }
    }

    /**
     * 根据协议号找到对应的执行方法
     */
    public Method getTalritiaServiceMethod(short msgCode) {
        // Returns null for unknown codes and for codes bound through noExecuteFor.
        return methodMap.get(msgCode);
    }

	/**
	 * True once scan has finished, or whatever setInit last stored.
	 */
	public boolean isInit() {
		return init;
	}

	public void setInit(final boolean init) {
		this.init = init;
	}

}
