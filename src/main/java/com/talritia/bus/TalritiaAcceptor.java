/*
 * Starts MINA NIO socket servers for the bus. A context is built from an address and registered
 * services; then a NioSocketAcceptor gets optional custom codec filters, a built-in codec and a
 * four-thread executor, and the handler is initialised with the context before the acceptor binds.
 * The static methods create a short-lived instance, build the context and bind at once. The
 * instance path needs init first, which stores the context that the public accept methods read.
 * accept installs the SSB encoder and decoder, clientAccept the CSB pair, and both bind the
 * context's SSB address.
 */
package com.talritia.bus;

import com.talritia.bus.core.net.codec.TalritiaCSBMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaCSBMessageEncoder;
import com.talritia.bus.core.net.codec.TalritiaMessageCodecFactory;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageEncoder;
import com.talritia.bus.core.net.context.DefaultTalritiaContext;
import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;
import com.talritia.bus.core.net.service.system.DefaultModuleService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so each keeps its own context from init.
 */
@Service
@Scope("prototype")
@Deprecated
public class TalritiaAcceptor {

	private static final Logger log = LoggerFactory
			.getLogger(TalritiaAcceptor.class);

	/**
	 * Set only on a Spring-managed instance; instances made with new in the static methods keep it
	 * null and fall back to new DefaultTalritiaHandler objects.
	 */
	@Autowired
	private ApplicationContext springContext;

	@Deprecated
	public static void accept(String ip, int port, Object... services)
			throws Exception {
		// Passes a null handler, so the instance accept path falls back to a DefaultTalritiaHandler.
		accept(ip, port, null, services);
	}

	@Deprecated
	public static void accept(String ip, int port,
			AbstractTalritiaHandler handler, ProtocolCodecFilter[] filters,
			Object[] services) throws Exception {
		// Built with new, so springContext stays null; a null handler here becomes a new
		// DefaultTalritiaHandler.
		TalritiaAcceptor acceptor = new TalritiaAcceptor();
		TalritiaContext context = acceptor.initTalritiaContext(ip, port, services);
		acceptor.accept(context, handler, filters);
	}

	/**
	 * The two-argument call resolves to the private accept with an empty filter array, so only the
	 * built-in codec and thread pool are installed.
	 */
	@Deprecated
	public static void accept(String ip, int port,
			AbstractTalritiaHandler handler, Object... services) throws Exception {
		TalritiaAcceptor acceptor = new TalritiaAcceptor();
		TalritiaContext context = acceptor.initTalritiaContext(ip, port, services);
		acceptor.accept(context, handler);
	}

	/**
	 * Same as the static accept with filters, but installs the CSB codec pair instead of the SSB
	 * one.
	 */
	@Deprecated
	public static void clientAccept(String ip, int port,
			AbstractTalritiaHandler handler, ProtocolCodecFilter[] filters,
			Object... services) throws Exception {
		TalritiaAcceptor acceptor = new TalritiaAcceptor();
		TalritiaContext context = acceptor.initTalritiaContext(ip, port, services);
		acceptor.clientAccept(context, handler, filters);
	}

	@Deprecated
	public static void clientAccept(String ip, int port,
			AbstractTalritiaHandler handler, Object... services) throws Exception {
		TalritiaAcceptor acceptor = new TalritiaAcceptor();
		TalritiaContext context = acceptor.initTalritiaContext(ip, port, services);
		acceptor.clientAccept(context, handler);
	}

	/**
	 * DefaultModuleService is registered first, then each given service in order; a null services
	 * array registers only the default module.
	 */
	private TalritiaContext initTalritiaContext(String ip, int port,
			Object... services) throws Exception {
		TalritiaContext context = new DefaultTalritiaContext(new InetSocketAddress(ip, port));
		context.getTalritiaServiceFactory().registerTalritiaService(new DefaultModuleService());
		if (services != null) {
			for (Object obj : services) {
				context.getTalritiaServiceFactory().registerTalritiaService(obj);
			}
		}
		return context;
	}

	/**
	 * Wraps the given factory as it is; unlike the other overloads, nothing is registered here,
	 * not even DefaultModuleService.
	 */
	private TalritiaContext initTalritiaContext(String ip, int port, TalritiaServiceFactory factory)
			throws Exception {
		return new DefaultTalritiaContext(new InetSocketAddress(ip, port), factory);

	}

	/**
	 * Reads both beans from springContext, so only an instance whose springContext was injected
	 * can use it; the module service is registered before the package scan runs.
	 */
	private TalritiaContext initTalritiaContext(String ip, int port,
			String scanPackageName) throws Exception {
		TalritiaAnnotationFactory factory = springContext
				.getBean(TalritiaAnnotationFactory.class);
		TalritiaContext context = new DefaultTalritiaContext(factory,
				new InetSocketAddress(ip, port));
		context.getTalritiaServiceFactory().registerTalritiaService(springContext.getBean(DefaultModuleService.class));
		factory.scan(scanPackageName);
		return context;

	}

	/**
	 * Written by init and read by the public accept methods, which take the bind address from it,
	 * so init has to run before them.
	 */
	private TalritiaContext context;

	/**
	 * @Title: init
	 * @Description: 服务端拥有的功能模块组件
	 */
	public void init(String ip, int port, TalritiaServiceFactory factory)
			throws Exception {

		context = initTalritiaContext(ip, port, factory);

	}

	/**
	 * @Title: init
	 * @Description: 服务端拥有的功能模块组件
	 */
	public void init(String ip, int port, String scanPackageName)
			throws Exception {

		context = initTalritiaContext(ip, port, scanPackageName);

	}

	/**
	 * Uses the context stored by init; a null handler is replaced by a default one.
	 */
	public void accept(AbstractTalritiaHandler handler,
			ProtocolCodecFilter... codecFilters) throws Exception {
		accept(context, handler, codecFilters);
	}

	/**
	 * With a null first argument this resolves to accept(AbstractTalritiaHandler,
	 * ProtocolCodecFilter...), so the default handler is used.
	 */
	public void accept(ProtocolCodecFilter... codecFilters) throws Exception {
		accept(null, codecFilters);
	}

	/**
	 * Each call builds its own acceptor and thread pool; the acceptor is not stored, so this class
	 * has no call that unbinds it.
	 */
	private void accept(TalritiaContext context, AbstractTalritiaHandler handler,
			ProtocolCodecFilter... codecFilters) throws IOException {
		final NioSocketAcceptor acceptor = new NioSocketAcceptor();

		// Linger 0 makes a close drop unsent data and reset the connection at once; keep-alive
		// lets TCP notice dead peers.
		acceptor.getSessionConfig().setSoLinger(0);
		acceptor.getSessionConfig().setKeepAlive(true);

		// Custom filters go ahead of the codec, so in MINA they see incoming bytes before decoding
		// and outgoing data after encoding; they are named customCodec0, customCodec1 and so on.
		if (codecFilters != null) {
			for (int i = 0; i < codecFilters.length; i++) {
				acceptor.getFilterChain().addLast("customCodec" + i,
						codecFilters[i]);
			}
		}

		acceptor.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new TalritiaMessageCodecFactory(
						new TalritiaSSBMessageEncoder(),
						new TalritiaSSBMessageDecoder())));
		// 初始化线程池
		ExecutorFilter ef = new ExecutorFilter(new ThreadPoolExecutor(4, 4, 60L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		// The executor sits after the codec, so handler calls run on its four threads with decoded
		// messages; its queue is unbounded, so work waits in the queue instead of being rejected.
		acceptor.getFilterChain().addLast("threadPool", ef);

		// Prefers the Spring bean when springContext was injected, otherwise a plain instance.
		if (handler == null) {
			handler = springContext != null ? springContext.getBean(DefaultTalritiaHandler.class)
					: new DefaultTalritiaHandler();

		}

		// The handler gets the context before it is set and bound, so it is ready before any
		// session event arrives.
		handler.init(context);
		acceptor.setHandler(handler);
		// bind throws IOException if the address can't be bound, for example when the port is
		// already in use.
		acceptor.bind(context.getSSBAddress());
	}

	/**
	 * Mirrors accept step for step, differing only in the CSB encoder and decoder; it binds the
	 * same SSB address from the context.
	 */
	private void clientAccept(TalritiaContext context,
			AbstractTalritiaHandler handler, ProtocolCodecFilter... codecFilters)
			throws IOException {
		final NioSocketAcceptor acceptor = new NioSocketAcceptor();

		acceptor.getSessionConfig().setSoLinger(0);
		acceptor.getSessionConfig().setKeepAlive(true);

		if (codecFilters != null) {
			for (int i = 0; i < codecFilters.length; i++) {
				acceptor.getFilterChain().addLast("customCodec" + i,
						codecFilters[i]);
			}
		}

		acceptor.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new TalritiaMessageCodecFactory(
						new TalritiaCSBMessageEncoder(),
						new TalritiaCSBMessageDecoder())));
		// 初始化线程池
		ExecutorFilter ef = new ExecutorFilter(new ThreadPoolExecutor(4, 4, 60L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		acceptor.getFilterChain().addLast("threadPool", ef);

		if (handler == null) {
			handler = springContext != null ? springContext.getBean(DefaultTalritiaHandler.class)
					: new DefaultTalritiaHandler();
		}

		handler.init(context);

		acceptor.setHandler(handler);

		acceptor.bind(context.getSSBAddress());
	}

}
