package com.talritia.bus.core.net.service;

import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.lang.reflect.Method;

/**
 * Looks up message objects, service objects and handler methods by short message id. Services are
 * registered either as objects in code or as classes through Spring.
 */
public interface TalritiaServiceFactory {

	/**
	 * @param service
	 *            通过代码手工注册的服务对象
	 * @throws Exception
	 */
	public abstract void registerTalritiaService(Object service) throws Exception;

	/**
	 * 注册服务, 用于Spring配置的注册方式
	 * 
	 * @param serviceClass
	 *            服务类
	 */
	public abstract void registerTalritiaServiceInSpring(Class serviceClass) throws Exception;

	/**
	 * 注入 TalritiaHandler
	 * 
	 * @param handler
	 */
	public abstract void injectTalritiaHandler(TalritiaHandler handler);

	/**
	 * 通过消息的分类id 创建消息对象
	 * 
	 * @param msgId
	 *            消息id
	 * @return 不包含内容的消息对象
	 */
	public abstract TalritiaMessage getTalritiaMessage(short msgId) throws Exception;

	/**
	 * 返回消息id 对应的消息服务类
	 * 
	 * @param msgId
	 * @return 服务类
	 */
	public abstract Object getTalritiaServiceObject(short msgId);

	/**
	 * 返回消息id 对应的服务方法
	 * 
	 * @param msgId
	 * @return 方法
	 */
	public abstract Method getTalritiaServiceMethod(short msgId);

}
