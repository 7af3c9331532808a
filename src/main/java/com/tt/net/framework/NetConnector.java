/*
 * Connects to a bus address as a MINA client and keeps reconnecting. connect starts a background
 * thread that rebuilds the connector and retries every second until a connection succeeds. It then
 * pushes a module or client login message, depending on connectType, and reports the state to the
 * callback. A Disconnected event from the handler starts the same cycle again and reports
 * Reconnected or ReconnectFailed. init must come first, and setFilters, setUseSelfFilter and
 * setCodecMode take effect only if called before connect or a reconnect, because initConnector
 * reads them each time it builds the chain.
 */
package com.tt.net.framework;

import com.talritia.bus.IConnectCallback;
import com.talritia.bus.core.net.codec.TalritiaMessageCodecFactory;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageDecoder;
import com.talritia.bus.core.net.codec.TalritiaSSBMessageEncoder;
import com.talritia.bus.core.net.context.DefaultTalritiaContext;
import com.talritia.bus.core.net.context.TalritiaContext;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.handler.ITalritiaHandlerEvent;
import com.talritia.bus.core.net.service.TalritiaAnnotationFactory;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;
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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NetConnector {

    private static final Logger log = LoggerFactory.getLogger(NetConnector.class);

    /**
     * Called by doConnect once a connection is established; the only argument it ever passes is
     * true.
     */
    @FunctionalInterface
    private interface IConnectResult {
        public void OnConnectResult(boolean isConnected);
    }

    /**
     * moduleId and instanceId are copied into the login request sent after each successful
     * connect.
     */
    private short moduleId;
    private short instanceId;
    private TalritiaContext context;
    /**
     * Written by the connect thread and read by others, so it is volatile.
     */
    private volatile boolean isConnected = false;

    /**
     * Added to the chain ahead of the built-in codec, in array order.
     */
    private ProtocolCodecFilter[] filters = null;
    /**
     * When false the built-in codec filter is left out, so only the custom filters sit in front of
     * the thread pool.
     */
    private boolean useSelfFilter = true;
    /**
     * 0 selects module login through _connect; any other value selects clientConnect, which
     * rewrites it to 1.
     */
    private int connectType = 0;

    @SuppressWarnings("unused")
    private OrderedThreadPoolExecutor ex;

    private NioSocketConnector nioConnector;

    @Autowired
    private ApplicationContext springContext;

    /**
     * The injected default handler, replaced only by the explicit-factory init when a non-null
     * handler is given; the same instance is reused across reconnects.
     */
    @Autowired
    @Qualifier("defaultTalritiaHandler")
    private AbstractTalritiaHandler messageHandler;

    @Autowired
    private ApplicationContext appContext;

    /**
     * The caller's callback, kept so that disconnect and reconnect events can be reported after
     * connect returns.
     */
    private IConnectCallback callback;

    /**
     * Only "bus", ignoring case, selects the SSB encoder and decoder; any other value uses the
     * no-argument codec factory. The value must not be null, since equalsIgnoreCase is called on
     * it.
     */
    private String codecMode = "normal";

    public void init(String ip, int port, short moduleId, short instanceId, TalritiaServiceFactory serviceFactory,
            AbstractTalritiaHandler handler) {
        context = new DefaultTalritiaContext(new InetSocketAddress(ip, port), serviceFactory);
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.connectType = 0;
        if (handler != null) {
            messageHandler = handler;
        }

    }

    public void init(String ip, int port, short moduleId, short instanceId, String scanPackageName) throws Exception {
        init(ip, port, moduleId, instanceId, 0, scanPackageName);
    }

    public void init(String ip, int port, short moduleId, short instanceId, int connectType, String scanPackageName)
            throws Exception {
        context = initContext(ip, port, scanPackageName);
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.connectType = connectType;
    }

    public void connect(IConnectCallback callback) {
        this.callback = callback;
        // The wrapper reads the field when it fires, so it forwards to whichever callback connect
        // last stored.
        this.connectWithCallback((state, handler) -> {
            if (this.callback != null)
                this.callback.on(state, handler);
        });
    }

    private void connectWithCallback(IConnectCallback callback) {
        // Each call starts a new thread; the caller returns at once and the result arrives on the
        // callback.
        new Thread(() -> {
            if (connectType == 0) {
                _connect();
            } else {
                clientConnect();
            }
            // doConnect returns only after it has seen a connection succeed, so this normally
            // reports Connected after the login message was pushed.
            if (callback != null)
                callback.on(isConnected ? NetConnectorEvent.State.Connected : NetConnectorEvent.State.ConnectFailed,
                        messageHandler);
        }).start();
    }

    public boolean isModuleLogin() {
        if (!isConnected())
            return false;

        // A missing attribute counts as 0, so the result is true only when the stored value is the
        // Integer 1.
        Integer i = context.getAttribute(AbstractTalritiaHandler.ATTR_MODULELOGIN) == null ? 0
                : (Integer) context.getAttribute(AbstractTalritiaHandler.ATTR_MODULELOGIN);

        return i == 1;
    }

    private TalritiaContext initContext(String ip, int port, String scanPackageName) throws Exception {
        final TalritiaAnnotationFactory factory = springContext.getBean(TalritiaAnnotationFactory.class);
        TalritiaContext context = new DefaultTalritiaContext(factory, new InetSocketAddress(ip, port));

        // Services are registered and the package scanned only on the first initialisation of the
        // shared factory; later calls reuse it and ignore scanPackageName.
        if (!factory.isInit()) {
            context.getTalritiaServiceFactory().registerTalritiaService(springContext.getBean(DefaultModuleService.class));
            factory.scan(scanPackageName);
        }
        return context;
    }

    private void initConnector(ExecutorFilter executorFilter) {
        // Cleared first so that the loop in doConnect runs again on the rebuilt connector.
        isConnected = false;
        // A reconnect builds a new connector, so the old one and its thread pool are released.
        if (nioConnector != null) {
            ((ExecutorService) ((ExecutorFilter) nioConnector.getFilterChain().get("threadPool")).getExecutor())
                    .shutdown();
            // The old pool is stopped with shutdown, which lets tasks already queued finish. The
            // cast holds because every chain built here has an ExecutorFilter named threadPool.
            nioConnector.dispose();
        }
        nioConnector = new NioSocketConnector();
        nioConnector.getSessionConfig().setKeepAlive(true);
        nioConnector.getSessionConfig().setSoLinger(0);

        TalritiaMessageCodecFactory codecFactory = codecMode.equalsIgnoreCase("bus")
                ? new TalritiaMessageCodecFactory(new TalritiaSSBMessageEncoder(), new TalritiaSSBMessageDecoder())
                : new TalritiaMessageCodecFactory();

        if (filters != null) {
            for (int i = 0; i < filters.length; ++i) {
                // Custom filters are named customFilter0, customFilter1 and so on, and run before
                // the codec on incoming data.
                nioConnector.getFilterChain().addLast("customFilter" + i, filters[i]);
            }
        }
        if (useSelfFilter) {
            // codec 编码解码器
            nioConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
        }

        if (executorFilter == null) {
            // clientConnect passes null, so client mode uses the default ExecutorFilter pool from
            // MINA.
            executorFilter = new ExecutorFilter();
        }
        nioConnector.getFilterChain().addLast("threadPool", executorFilter);

        // add handler
        AbstractTalritiaHandler handler = messageHandler;
        // The same handler instance is re-initialised with the context and given this connector's
        // event hook on every rebuild.
        handler.init(context);
        handler.setEventHandler(this::eventHandler);
        nioConnector.setHandler(handler);

        // Both ids are reset to null on every rebuild, so nothing stored under these keys carries
        // into the new connection.
        context.setAttribute(AbstractTalritiaHandler.ATTR_MODULEID, null);
        context.setAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID, null);

        logConnectorConfig(codecFactory);
    }

    private void logConnectorConfig(TalritiaMessageCodecFactory codecFactory) {
        log.info("===============NetConnector Config================");
        // clientConnect sets connectType to 1 before this runs, so client mode logs as Client
        // Mode.
        log.info("Type:{}", (this.connectType == 0) ? "Server Mode" : "Client Mode");
        log.info("Codec:{} {} {}", codecMode, codecFactory.getEncoder(null).getClass().getSimpleName(),
                codecFactory.getDecoder(null).getClass().getSimpleName());
        log.info("=================================================");
    }

    private void eventHandler(ITalritiaHandlerEvent.HandlerEvent evt) {
        switch (evt) {
        // The user is told of the drop first. The reconnect then runs on a new thread, and its
        // outcome is mapped to Reconnected or ReconnectFailed.
        case Disconnected:
            if (callback != null)
                callback.on(NetConnectorEvent.State.Disconnected, messageHandler);
            this.connectWithCallback((state, handler) -> {
                if (state == NetConnectorEvent.State.Connected) {
                    if (callback != null)
                        callback.on(NetConnectorEvent.State.Reconnected, handler);
                } else {
                    if (callback != null)
                        callback.on(NetConnectorEvent.State.ReconnectFailed, handler);
                }
            });
            break;
        default:
            break;
        }
    }

    private void doConnect(IConnectResult onConnectResult) {
        while (!isConnected) {
            // Blocks this thread until the attempt completes, successfully or not.
            ConnectFuture future = nioConnector.connect(context.getSSBAddress());
            future.awaitUninterruptibly();
            if (!future.isConnected()) {
                log.error("BUS [{}] 连接失败...", context.getSSBAddress().toString());
                try {
                    // Failed attempts repeat once a second with no limit; an interrupt is
                    // swallowed and does not stop the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } else {
                isConnected = true;

                if (onConnectResult != null) {
                    onConnectResult.OnConnectResult(true);
                }

                try {
                    // After success the thread waits one more second before the loop sees
                    // isConnected and returns, so the callback fires about a second after the
                    // login push.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void clientConnect() {
        //对外BUS模块模式
        connectType = 1;

        initConnector(null);

        doConnect(isConnected -> {
            if (isConnected) {
                // Client mode logs in with LoginClientRequest and module mode with
                // LoginModuleRequest; both carry the same ids.
                LoginClientRequest lmr = new LoginClientRequest();
                lmr.setModuleId(moduleId);
                lmr.setInstanceId(instanceId);
                lmr.setSrcId(lmr.getGlobalID());
                messageHandler.pushMessage(lmr);
            }
        });

    }

    /**
     * 内部网络组网，用于主干，解码编码，执行线程池
     */
    private void _connect() {
        // With an unbounded queue this pool stays at its 16 core threads, since extra threads
        // start only when the queue refuses a task.
        ExecutorFilter ef = new ExecutorFilter(
                new ThreadPoolExecutor(16, 48, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));

        initConnector(ef);

        // Start the connection attempt.
        doConnect(isConnected -> {
            if (isConnected) {
                LoginModuleRequest lmr = new LoginModuleRequest();
                lmr.setModuleId(moduleId);
                lmr.setInstanceId(instanceId);
                lmr.setSrcId(lmr.getGlobalID());
                messageHandler.pushMessage(lmr);
            }
        });
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setFilters(final ProtocolCodecFilter[] filters) {
        this.filters = filters;
    }

    public ProtocolCodecFilter[] getFilters() {
        return filters;
    }

    public void setUseSelfFilter(final boolean useSelfFilter) {
        this.useSelfFilter = useSelfFilter;
    }

    public boolean isUseSelfFilter() {
        return useSelfFilter;
    }

    public void setCodecMode(final String codecMode) {
        this.codecMode = codecMode;
    }

    public String getCodecMode() {
        return this.codecMode;
    }
}
