/*
 * Connects to the bus server and logs in, either as a module (connectType 0) or as a client
 * (connectType 1). The static entry points replace one static connector, fill its context and ids,
 * and start the shared Runnable on a new thread, which runs that instance's connect loop; instance
 * users call init and then connect(callback) instead. Each loop builds a fresh NioSocketConnector,
 * initialises the single messageHandler with the context, retries every second until a connection
 * opens, then pushes a login request. Other threads poll the volatile isConnected flag, and
 * reconnect tears the connector down and runs the loop again.
 */
package com.talritia.bus;

import com.talritia.bus.core.net.codec.TalritiaMessageCodecFactory;
import com.talritia.bus.core.net.context.DefaultTalritiaContext;
import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.system.DefaultModuleService;
import com.talritia.bus.net.protocol.message.loginmodule.LoginClientRequest;
import com.talritia.bus.net.protocol.message.loginmodule.LoginModuleRequest;
import com.tt.net.framework.event.NetConnectorEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Deprecated
public class TalritiaConnector {

	private static final Logger log = LoggerFactory.getLogger(TalritiaConnector.class);

	/**
	 * Overwritten by each static connect or clientConnect call; run, reconnect, isConnected,
	 * isModuleLoggin and destroy all act on whichever instance it holds at that moment.
	 */
	private static volatile TalritiaConnector connector;

	private short moduleId;
	private short instanceId;
	private TalritiaContext context;
	/**
	 * Volatile because the connect thread writes it while callers of isConnected, await and
	 * awaitUninterruptibly read it from other threads.
	 */
	private volatile boolean isConnected = false;
	/**
	 * Used only as a monitor for timed waits; nothing in this class notifies it, so each wait
	 * lasts its full second.
	 */
	private final byte lock[] = new byte[0];
	private ProtocolCodecFilter[] filters = null;
	/**
	 * Read only by the client loop: false leaves out the built-in codec, so the custom filters
	 * alone must encode and decode.
	 */
	private boolean useSelfFilter = true;

	// 0连接服务端 1连接客户端
	private int connectType = 0;

	private OrderedThreadPoolExecutor ex;

	/**
	 * Returns at once if no connector exists; otherwise it waits in one-second steps, and after 61
	 * waits (wait reaches 61 > 60) it returns even if still unconnected. An interrupt is printed
	 * and does not count as a wait.
	 */
	public static void awaitUninterruptibly() {
		int wait = 0;
		if (connector == null) {
			return;
		}
		while (!connector.isConnected) {
			synchronized (connector.lock) {
				try {
					if (wait > 60) {
						return;
					}
					connector.lock.wait(1000);
					wait++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the static connector when it runs, not when its thread starts; the connect loop blocks
	 * until connected, then the thread ends after a one-second pause.
	 */
	private static Runnable run = new Runnable() {

		@Override
		public void run() {

			if (connector.connectType == 0) {
				connector.connect(connector.context, connector.moduleId, connector.instanceId);
			} else {
				connector.clientConnect(connector.context, connector.moduleId, connector.instanceId);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	};

	/**
	 * @Title: connect
	 * @Description: 连接服务端
	 * @param moduleId
	 * @param instanceId
	 * @throws Exception
	 */
	public static void connect(String ip, int port, short moduleId, short instanceId,
			AbstractTalritiaHandler messageHandler, Object... services) throws Exception {
		// Built with new, so Autowired fields are not injected; unless a handler is passed, the
		// DefaultTalritiaHandler that messageHandler starts with is used.
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, services);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;

		if (messageHandler != null) {
			connector.messageHandler = messageHandler;
		}

		// Returns before the connection exists; callers use awaitUninterruptibly or isConnected to
		// learn when the login request has been sent.
		new Thread(run).start();

	}

	/**
	 * The given filters go ahead of the built-in codec, or replace it when useSelfFilter is false.
	 */
	public static void clientConnect(String ip, int port, short moduleId, short instanceId,
			ProtocolCodecFilter[] filters, boolean useSelfFilter, Object... services) throws Exception {
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, services);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;
		connector.connectType = 1;
		connector.filters = filters;
		connector.useSelfFilter = useSelfFilter;

		new Thread(run).start();

	}

	/**
	 * Injected only on a Spring-managed instance; the static entry points create instances with
	 * new, so it stays null there.
	 */
	@Autowired
	private ApplicationContext springContext;

	public static void clientConnect(String ip, int port, short moduleId, short instanceId,
			AbstractTalritiaHandler messageHandler, Object... services) throws Exception {
		// As in connect, a null handler keeps the DefaultTalritiaHandler messageHandler starts with.
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, services);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;
		connector.connectType = 1;

		if (messageHandler != null) {
			connector.messageHandler = messageHandler;
		}

		new Thread(run).start();

	}

	public static void clientConnect(String ip, int port, short moduleId, short instanceId, Object... services)
			throws Exception {
		// No handler is supplied on this path, so the DefaultTalritiaHandler messageHandler starts
		// with is used.
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, services);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;
		connector.connectType = 1;

		new Thread(run).start();
	}

	/**
	 * connectType keeps its default 0, so the module login path runs.
	 */
	@Deprecated
	public static void connect(String ip, int port, short moduleId, short instanceId, Object... services)
			throws Exception {
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, services);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;

		new Thread(run).start();

	}

	@Deprecated
	public static void connect(String ip, int port, short moduleId, short instanceId, String scanPackageName)
			throws Exception {
		// Built with new, so springContext is null and the scan uses a factory of its own.
		connector = new TalritiaConnector();

		connector.context = connector.initTalritiaContext(ip, port, scanPackageName);
		connector.moduleId = moduleId;
		connector.instanceId = instanceId;

		new Thread(run).start();

	}

	/**
	 * DefaultModuleService is registered before the given services; a null services array
	 * registers only that module.
	 */
	private TalritiaContext initTalritiaContext(String ip, int port, Object... services) throws Exception {

		TalritiaContext context = new DefaultTalritiaContext(new InetSocketAddress(ip, port));

		context.getTalritiaServiceFactory().registerTalritiaService(new DefaultModuleService());

		if (services != null) {
			for (Object obj : services) {
				context.getTalritiaServiceFactory().registerTalritiaService(obj);
			}
		}

		return context;
	};

	private TalritiaContext initTalritiaContext(String ip, int port, String scanPackageName) throws Exception {
		// An instance made with new has no springContext: it scans with a factory of its own.
		TalritiaAnnotationFactory factory = springContext != null
				? springContext.getBean(TalritiaAnnotationFactory.class) : new TalritiaAnnotationFactory();
		TalritiaContext context = new DefaultTalritiaContext(factory, new InetSocketAddress(ip, port));
		context.getTalritiaServiceFactory().registerTalritiaService(springContext != null
				? springContext.getBean(DefaultModuleService.class) : new DefaultModuleService());
		// The scan runs after the module service is registered, so that service is in the factory
		// first.
		factory.scan(scanPackageName);

		return context;

	}

	/**
	 * Disposes the previous NioSocketConnector and shuts down its thread pool, then starts another
	 * connect thread.
	 */
	public static void reconnect() {
		if (connector != null) {
			// Cleared first so isConnected and the wait methods report disconnected while the new
			// loop runs.
			connector.isConnected = false;
			// The thread pool found under the name threadPool is shut down before the connector is
			// disposed; both loops register an ExecutorFilter under that name.
			if (connector.nioConnector != null) {
				((ExecutorService) ((ExecutorFilter) connector.nioConnector.getFilterChain().get("threadPool"))
						.getExecutor()).shutdown();
				connector.nioConnector.dispose();
			}
			// The new thread runs the loop for the stored context and ids, which builds a fresh
			// NioSocketConnector.
			new Thread(run).start();
		}
	}

	/**
	 * Replaced by every run of a connect loop; reconnect and destroy dispose whichever one is
	 * current.
	 */
	private NioSocketConnector nioConnector;

	/**
	 * Client login path: setting connectType to 1 makes a later reconnect repeat this path instead
	 * of the module one.
	 */
	private void clientConnect(TalritiaContext context, short moduleId, short instanceId) {
		connectType = 1;
		isConnected = false;
		nioConnector = new NioSocketConnector();
		nioConnector.getSessionConfig().setKeepAlive(true);
		nioConnector.getSessionConfig().setSoLinger(0);

		TalritiaMessageCodecFactory codecFactory = new TalritiaMessageCodecFactory();
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				// Named customFilter0, customFilter1 and so on, ahead of the codec, so they see
				// incoming bytes before decoding.
				nioConnector.getFilterChain().addLast("customFilter" + i, filters[i]);
			}
		}
		if (useSelfFilter) {
			nioConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		}

		// Uses the ExecutorFilter's own default executor instead of the explicit pool that connect
		// builds.
		nioConnector.getFilterChain().addLast("threadPool", new ExecutorFilter());

		// The same handler object is reused for every reconnect and initialised with the context
		// again each time.
		AbstractTalritiaHandler handler = messageHandler;
		handler.init(context);
		nioConnector.setHandler(handler);

		// Clears the module and instance id attributes so no values from an earlier connection
		// stay in the context.
		context.setAttribute(AbstractTalritiaHandler.ATTR_MODULEID, null);
		context.setAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID, null);

		// Retries every second with no limit; isConnected becomes true once the login request is
		// pushed, not when the server accepts it, which isModuleLoggin checks instead.
		while (!isConnected) {
			ConnectFuture future = nioConnector.connect(context.getSSBAddress());
			future.awaitUninterruptibly();
			if (future.isConnected()) {
				LoginClientRequest lmr = new LoginClientRequest();

				lmr.setModuleId(moduleId);
				lmr.setInstanceId(instanceId);
				lmr.setSrcId(lmr.getGlobalID());

				handler.pushMessage(lmr);
				isConnected = true;
			} else {
				log.error("[" + context.getSSBAddress().toString() + "] 连接失败...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Injected on a Spring-managed instance; an instance made with new keeps this one.
	 */
	@Autowired
	private AbstractTalritiaHandler messageHandler = new DefaultTalritiaHandler();

	/**
	 * Module login path: it always installs the built-in codec and sends a LoginModuleRequest
	 * instead of a LoginClientRequest.
	 */
	private void connect(TalritiaContext context, short moduleId, short instanceId) {
		isConnected = false;
		nioConnector = new NioSocketConnector();
		nioConnector.getSessionConfig().setKeepAlive(true);
		nioConnector.getSessionConfig().setSoLinger(0);

		TalritiaMessageCodecFactory codecFactory = new TalritiaMessageCodecFactory();

		nioConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		// With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never starts threads beyond
		// its core size, so this pool runs at most 16 threads.
		ExecutorFilter ef = new ExecutorFilter(new ThreadPoolExecutor(16, 48, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>()));
		nioConnector.getFilterChain().addLast("threadPool", ef);

		AbstractTalritiaHandler handler = messageHandler;

		handler.init(context);
		nioConnector.setHandler(handler);

		context.setAttribute(AbstractTalritiaHandler.ATTR_MODULEID, null);
		context.setAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID, null);

		while (!isConnected) {
			ConnectFuture future = nioConnector.connect(context.getSSBAddress());
			future.awaitUninterruptibly();
			if (future.isConnected()) {
				LoginModuleRequest lmr = new LoginModuleRequest();

				lmr.setModuleId(moduleId);
				lmr.setInstanceId(instanceId);
				lmr.setSrcId(lmr.getGlobalID());

				handler.pushMessage(lmr);
				isConnected = true;
			} else {
				log.error("[" + context.getSSBAddress().toString() + "] 连接失败...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * False when no static connector has been created yet.
	 */
	public static boolean isConnected() {
		return connector != null && connector.isConnected;
	}

	/**
	 * True only when connected and the ATTR_MODULELOGIN attribute equals 1; a missing attribute
	 * counts as 0, so for example 0 or 2 give false.
	 */
	public static boolean isModuleLoggin() {

		if (!isConnected()) {
			return false;
		}

		Integer i = connector.context.getAttribute(AbstractTalritiaHandler.ATTR_MODULELOGIN) == null ? 0
				: (Integer) connector.context.getAttribute(AbstractTalritiaHandler.ATTR_MODULELOGIN);
		return i == 1 ? true : false;

	}

	/**
	 * Protected so TalritiaClientConnector can run this instance's client loop on its own thread;
	 * it blocks until connected.
	 */
	protected void clientConnect() {
		clientConnect(context, moduleId, instanceId);
	}

	/**
	 * Runs the loop for this instance, not the static connector, on a new thread, and calls the
	 * callback on that thread once the loop exits. The static isConnected and awaitUninterruptibly
	 * don't see this instance; use await instead.
	 */
	public void connect(IConnectCallback callback) {

		new Thread(() -> {

			if (connectType == 0) {
				connect(context, moduleId, instanceId);
			} else {
				clientConnect(context, moduleId, instanceId);
			}

			if (callback != null)
				callback.on(NetConnectorEvent.State.Connected, messageHandler);

		}).start();

	}

	/**
	 * Sets the context and ids but leaves connectType as it is.
	 */
	@Deprecated
	public void init(String ip, int port, short moduleId, short instanceId, Object... services) throws Exception {

		this.context = initTalritiaContext(ip, port, services);
		this.moduleId = moduleId;
		this.instanceId = instanceId;

	}

	/**
	 * Passes connectType 0, so connect(callback) takes the module path.
	 */
	public void init(String ip, int port, short moduleId, short instanceId, String scanPackageName) throws Exception {
		init(ip, port, moduleId, instanceId, 0, scanPackageName);
	};

	/**
	 * Any connectType other than 0 makes connect(callback) take the client path.
	 */
	public void init(String ip, int port, short moduleId, short instanceId, int connectType, String scanPackageName)
			throws Exception {

		context = initTalritiaContext(ip, port, scanPackageName);
		this.moduleId = moduleId;
		this.instanceId = instanceId;
		this.connectType = connectType;
	}

	public short getModuleId() {
		return moduleId;
	}

	public void setModuleId(short moduleId) {
		this.moduleId = moduleId;
	}

	public short getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(short instanceId) {
		this.instanceId = instanceId;
	}

	public TalritiaContext getContext() {
		return context;
	}

	public void setContext(TalritiaContext context) {
		this.context = context;
	}

	public ProtocolCodecFilter[] getFilters() {
		return filters;
	}

	public void setFilters(ProtocolCodecFilter[] filters) {
		this.filters = filters;
	}

	public boolean isUseSelfFilter() {
		return useSelfFilter;
	}

	public void setUseSelfFilter(boolean useSelfFilter) {
		this.useSelfFilter = useSelfFilter;
	}

	public AbstractTalritiaHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler(AbstractTalritiaHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public int getConnectType() {
		return connectType;
	}

	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}

	/**
	 * Writing the flag directly also ends the await loops once it is true.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Instance version of awaitUninterruptibly with the same limit of about 61 one-second waits.
	 */
	public void await() {
		int wait = 0;
		while (!isConnected) {
			synchronized (lock) {
				try {
					if (wait > 60) {
						return;
					}
					lock.wait(1000);
					wait++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public OrderedThreadPoolExecutor getEx() {
		return ex;
	}

	public static TalritiaConnector getConnector() {
		return connector;
	}

	/**
	 * Disposes the current connector and marks the handler disconnected; it leaves the static
	 * connector reference and its isConnected flag unchanged.
	 */
	public static void destroy() {
		if (connector.nioConnector != null) {
			connector.nioConnector.dispose();
			connector.messageHandler.setConnected(false);
		}
	}

}
