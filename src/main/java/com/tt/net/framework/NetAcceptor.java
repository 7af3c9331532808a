/*
 * Starts a MINA TCP server. init builds the context from an address and a service factory, which
 * is either given or is the annotation factory after scanning a package. accept must run after
 * init because it reads that context. accept assembles the filter chain, attaches a handler bound
 * to the context and binds the socket. Each Spring lookup yields a new instance because of the
 * prototype scope.
 */
package com.tt.net.framework;

import com.talritia.bus.core.net.codec.TalritiaMessageCodecFactory;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageEncoder;
import com.talritia.bus.core.net.context.DefaultTalritiaContext;
import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.handler.DefaultTalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;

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

@Service
@Scope("prototype")
public class NetAcceptor {
	private static final Logger log = LoggerFactory.getLogger(NetAcceptor.class);

	@Autowired
	private ApplicationContext springContext;

	private TalritiaContext context;

	public void init(String ip, int port, TalritiaServiceFactory services) {
		context = new DefaultTalritiaContext(new InetSocketAddress(ip, port), services);
	}

	public void init(String ip, int port, String scanPackageName) {
		final TalritiaAnnotationFactory factory = springContext.getBean(TalritiaAnnotationFactory.class);
		factory.scan(scanPackageName);
		init(ip, port, factory);
	}

	public void accept(ProtocolCodecFilter... codecFilters) throws Exception {
		accept(null, codecFilters);
	}

	public void accept(AbstractTalritiaHandler handler, ProtocolCodecFilter... codecFilters) throws Exception {
		accept(context, handler, codecFilters);
	}

	private void accept(TalritiaContext context, AbstractTalritiaHandler handler, ProtocolCodecFilter... codecFilters)
			throws IOException {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		// A linger of zero makes a close reset the connection at once instead of waiting to send
		// queued data.
		acceptor.getSessionConfig().setSoLinger(0);
		acceptor.getSessionConfig().setKeepAlive(true);

		if (codecFilters != null) {
			for (int i = 0; i < codecFilters.length; ++i) {
				// Custom filters go first, named customCodec0, customCodec1 and so on, so incoming
				// data passes through them before the built-in codec.
				acceptor.getFilterChain().addLast("customCodec" + i, codecFilters[i]);
			}
		}
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
				new TalritiaMessageCodecFactory(new TalritiaSSBMessageEncoder(), new TalritiaSSBMessageDecoder())));
		// With an unbounded queue the executor grows past its 4 core threads only when the queue
		// rejects a task, which never happens, so work runs on at most 4 threads.
		ExecutorFilter ef = new ExecutorFilter(
				new ThreadPoolExecutor(4, 16, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		// The pool sits after the codec, so decoding happens on the I/O thread and handler calls
		// happen on the pool.
		acceptor.getFilterChain().addLast("threadPool", ef);

		// A null handler falls back to the Spring DefaultTalritiaHandler bean.
		if (handler == null) {
			handler = springContext.getBean(DefaultTalritiaHandler.class);
		}
		// The handler gets the context before the acceptor starts delivering sessions to it.
		handler.init(context);
		acceptor.setHandler(handler);
		acceptor.bind(context.getSSBAddress());
	}

}
