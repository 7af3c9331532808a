/*
 * Hands out configured connectors and acceptors from Spring. Each method fetches a new
 * prototype-scoped instance, initialises it, starts it and returns it, so the caller can later
 * check isConnected or isModuleLogin. The connect methods return before any connection exists,
 * since NetConnector connects on its own thread. accept binds the listening socket before
 * returning.
 */
package com.tt.net.framework;

import com.talritia.bus.IConnectCallback;
import com.talritia.bus.core.net.handler.AbstractTalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class NetFrameworkService {
    private static final Logger log = LoggerFactory.getLogger(NetFrameworkService.class);

    @Autowired
    private ApplicationContext springContext;

    /**
     * Module-mode connection with an explicit service factory. A null handler keeps the injected
     * defaultTalritiaHandler. Returns at once; the result arrives on the callback.
     */
    public NetConnector connect(
            String ip,
            int port,
            short moduleId,
            short instanceId,
            TalritiaServiceFactory serviceFactory,
            AbstractTalritiaHandler handler,
            String codecMode,
            IConnectCallback callback
            ) throws Exception {
        NetConnector connector = springContext.getBean(NetConnector.class);
        connector.init(ip, port, moduleId, instanceId, serviceFactory, handler);
        // codecMode must be non-null; "bus" selects the SSB codec and other values the default
        // one.
        connector.setCodecMode(codecMode);
        connector.connect(callback);
        return connector;
    }

    public NetConnector connect(
            String ip,
            int port, short moduleId, short instanceId,
            String scanPackageName,
            String codecMode ,
            IConnectCallback callback
            ) throws Exception {
        NetConnector connector = springContext.getBean(NetConnector.class);
        // The scan-based init uses connectType 0, so this path sends a module login once
        // connected.
        connector.init(ip, port, moduleId, instanceId, scanPackageName);
        connector.setCodecMode(codecMode);
        connector.connect(callback);
        return connector;
    }

    public NetConnector clientConnect(
            String ip,
            int port,
            short moduleId,
            short instanceId,
            String scanPackageName,
            IConnectCallback callback
            ) throws Exception {
        NetConnector connector = springContext.getBean(NetConnector.class);
        // 1: client mode
        connector.init(ip, port, moduleId, instanceId, 1, scanPackageName);
        // No codec mode is set, so client connections use the "normal" default codec.
        connector.connect(callback);
        return connector;
    }

    public NetAcceptor accept(
            String ip,
            int port,
            TalritiaServiceFactory serviceFactory,
            AbstractTalritiaHandler handler,
            ProtocolCodecFilter... codecFilters) throws Exception {
        NetAcceptor acceptor = springContext.getBean(NetAcceptor.class);
        // The acceptor needs its context before accept builds and binds the server.
        acceptor.init(ip, port, serviceFactory);
        // A null handler falls back to the Spring default handler; with no codecFilters, only the
        // built-in SSB codec is used.
        acceptor.accept(handler, codecFilters);
        return acceptor;
    }


}
