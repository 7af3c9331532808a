/*
 * Runs one incoming message through a service object. For client messages the service's
 * interceptor runs first, then the handler method is called by reflection. Any reply or error goes
 * back through the handler. Exceptions thrown inside the invoked code are turned into replies
 * according to their type.
 */
package com.talritia.bus.core.net.excuteService.bean;

import com.talritia.bus.core.net.exception.LoginModuleException;
import com.talritia.bus.core.net.exception.NeedReloginException;
import com.talritia.bus.core.net.exception.ProtocolException;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.ClientProtocolError;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.NotifyNeedRelogin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractTalritiaBean {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractTalritiaBean.class);
	
	protected void received(TalritiaMessage msg, TalritiaServiceObject service, Method method, DefaultTalritiaHandler ioHandler) throws Exception {
		// Any null argument drops the message silently, with no reply and no log entry.
		if (service == null || method == null || msg == null || ioHandler == null) {
			return;
		}
		
		try {
			Object obj = null;
			boolean invoke = true;
			
			// Only client messages pass the interceptor, and other messages always reach the
			// method. An InvocationTargetException from the interceptor is handled by the catch
			// below, like one from the method.
			if (msg instanceof TalritiaClientMessage) {
				invoke = service.invokeInterceptor(method, ioHandler, (TalritiaClientMessage) msg);
			}
			
			if (invoke) {
				// The method must take the handler first and the message second. Other failures of
				// invoke, such as IllegalArgumentException, are not caught here and leave this
				// method.
				obj = method.invoke(service.getServiceObject(), ioHandler, msg);
				// Only a TalritiaMessage return value is sent. It is addressed back to the sender
				// with the same serial number, so the reply can be matched to the request.
				if (obj != null && obj instanceof TalritiaMessage) {
					TalritiaMessage jm = (TalritiaMessage) obj;
					jm.setDstId(msg.getSrcId());
					jm.setSerial(msg.getSerial());
					
					if (msg instanceof TalritiaClientMessage && jm instanceof TalritiaClientMessage) {
						TalritiaClientMessage recv = (TalritiaClientMessage) msg;
						TalritiaClientMessage send = (TalritiaClientMessage) jm;
						// The reply keeps the user info of the request.
						send.setUserInfo(recv.getUserInfo());
					}
					
					ioHandler.pushMessage(jm);
				}
			}
		} catch (InvocationTargetException e) {
			log.error(e.toString(), e);
			
			if (e.getTargetException() instanceof LoginModuleException) {	// login exceptions are only logged
				return;
			} else if (e.getTargetException() instanceof NeedReloginException) {
				// The relogin notice is addressed like a normal reply: the sender's id as
				// destination and the request's serial number.
				NotifyNeedRelogin notify = new NotifyNeedRelogin();
				notify.setDstId(msg.getSrcId());
				notify.setSerial(msg.getSerial());
				
				if (msg instanceof TalritiaClientMessage) {
					TalritiaClientMessage jcm = (TalritiaClientMessage) msg;
					notify.setUserInfo(jcm.getUserInfo());
					
					log.info("NEEDRELOGIN JOYGAMEID[" + jcm.getTalritiaId() + "]");
				}
				
				ioHandler.pushMessage(notify);
			} else if (e.getTargetException() instanceof ProtocolException) {
				ProtocolException ex = (ProtocolException) e.getTargetException();
				ClientProtocolError error = new ClientProtocolError(ex.getMainType(), ex.getSubType(), ex.getMessage());
				error.setDstId(msg.getSrcId());
				error.setSerial(msg.getSerial());
				
				if (msg instanceof TalritiaClientMessage) {
					TalritiaClientMessage jcm = (TalritiaClientMessage) msg;
					error.setUserInfo(jcm.getUserInfo());
				}
				// Any other target exception is only logged above, and no reply is sent.
				ioHandler.pushMessage(error);
			}
		}
	}

}
