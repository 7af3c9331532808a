/*
 * Wraps a MINA IoSession for one peer identified by a module id and an instance id, which the
 * constructor also stores as session attributes. The session tracks liveness from its last refresh
 * and keeps a synchronized list of connected module global ids. It writes messages and can stamp
 * its own global id as their source.
 */
package com.talritia.bus.core.net.session;

import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class SSBSession {
	public static final String SESSION_MODULE = "ATTR_SESSION_MODULE";
	public static final String SESSION_INSTANCE = "ATTR_SESSION_INSTANCE";
	// 超过此时间没有刷新, 就认为对方已经失效
	private static final int SESSION_ALIVE_TIME = 1000 * 60 * 2;
	private final IoSession ioSession;
	private final short moduleId;
	private final short instanceId;
	private boolean autoSetupSrcId = false;

	private long baseRefreshTime;

	/**
	 * moduleConnected still locks this list, so its contains check and add happen as one step and
	 * no id is added twice.
	 */
	private List<Integer> moduleList = Collections
			.synchronizedList(new ArrayList<Integer>());

	public SSBSession(IoSession session, short moduleId, short instanceId) {
		session.setAttribute(SESSION_MODULE, moduleId);
		session.setAttribute(SESSION_INSTANCE, instanceId);
		this.moduleId = moduleId;
		this.instanceId = instanceId;
		this.ioSession = session;
		baseRefreshTime = System.currentTimeMillis();
	}

	public boolean isIdle() {
		// The session is idle after more than two minutes (120000 ms) since construction or the
		// last refresh.
		return System.currentTimeMillis() - baseRefreshTime > SESSION_ALIVE_TIME;
	}

	public void refresh() {
		baseRefreshTime = System.currentTimeMillis();
	}

	public boolean containModule(int globalId) {
		return moduleList.contains(globalId);
	}

	public void moduleConnected(int globalId) {
		synchronized (moduleList) {
			if (!moduleList.contains(globalId)) {
				moduleList.add(globalId);
			}
		}
	}

	public void moduleDisconnected(int globalId) {
		// Integer.valueOf selects remove(Object), not remove(int index), so the id is removed by
		// value and not used as a position.
		moduleList.remove(Integer.valueOf(globalId));
	}

	public int getGlobalID() {
		// The low byte of each id forms the global id, so module 0x12 with instance 0x34 gives
		// 0x1234, and any higher bits are dropped.
		return ((moduleId & 0xff) << 8) | (instanceId & 0xff);
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public short getModuleId() {
		return moduleId;
	}

	public short getInstanceId() {
		return instanceId;
	}

	public void write(TalritiaMessage msg, int destId) {
		msg.setDstId(destId);
		write(msg);
	}

	public void write(TalritiaMessage msg) {
		// The source id is overwritten only when autoSetupSrcId is on, and it starts off.
		if (autoSetupSrcId) {
			msg.setSrcId(getGlobalID());
		}
		ioSession.write(msg);
	}

	public boolean isAutoSetupSrcId() {
		return autoSetupSrcId;
	}

	public void setAutoSetupSrcId(boolean autoSetupSrcId) {
		this.autoSetupSrcId = autoSetupSrcId;
	}

}
