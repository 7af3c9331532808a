package com.talritia.bus.core.net.excuteService;

import com.talritia.bus.core.net.excuteService.bean.TalritiaClientBean;
import com.talritia.bus.core.net.excuteService.bean.TalritiaServiceObject;
import com.talritia.bus.core.net.excuteService.bean.MessageThread;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TalritiaMessageHandlerService {
	/**
	 * The workers are keyed 0 to THREAD_NUM-1. The map is filled once by runThreads.
	 */
	private static Map<Integer, MessageThread> threads = Collections.synchronizedMap(new HashMap<Integer, MessageThread>());
	private static final int THREAD_NUM = 10;

	private static TalritiaMessageHandlerService jmhs = null;
	private Map<Object, TalritiaServiceObject> serviceObjectMap = Collections.synchronizedMap(new HashMap<Object, TalritiaServiceObject>());
	private TalritiaMessageHandlerService(){}
	
	public static void init (){
		runThreads();
	}
	public void groupThreads (TalritiaClientBean jcm) {
		// floorMod keeps a negative session id in 0 to THREAD_NUM-1. Messages from one session
		// always go to the same worker, which keeps their order.
		int lastNum = Math.floorMod(jcm.getSessionId(), THREAD_NUM);
		if(threads.containsKey(lastNum)){
            threads.get(lastNum).addMsgs(jcm);
        }
	}
	
	private static void runThreads(){
		// The pool is never shut down, and each MessageThread loops forever, so all ten threads
		// stay busy for the life of the process.
		ExecutorService pool = Executors.newFixedThreadPool(THREAD_NUM);
		for(int i = 0 ; i < THREAD_NUM;i++){
			MessageThread mt = new MessageThread();
			threads.put(i, mt);
			pool.execute(mt);
		}
	}

	public void addTalritiaClient(TalritiaMessage msg,Object service,Method method,DefaultTalritiaHandler ioHandler){
		// The get and the put run under the map's lock, so each service gets one TalritiaServiceObject.
		TalritiaServiceObject jso;
		synchronized (serviceObjectMap) {
			jso = serviceObjectMap.get(service);
			if(jso == null){
				jso = new TalritiaServiceObject(service);
				serviceObjectMap.put(service, jso);
			}
		}
		// The cast fails with ClassCastException for a message that is not a TalritiaClientMessage.
		TalritiaClientBean jcb = new TalritiaClientBean((TalritiaClientMessage)msg,jso,method,ioHandler);
		this.groupThreads(jcb);	
	}

	public static synchronized TalritiaMessageHandlerService getInstance(){
		if(jmhs == null){
			jmhs = new TalritiaMessageHandlerService();
			// Workers start only once, on the first getInstance call. Synchronization prevents a
			// second pool.
			init();
		}
		return jmhs;
	}
	
}
