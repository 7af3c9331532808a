/*
 * Module message listing registered module ids plus a map from a module id to an id array. Its
 * body is written as the module array, the map size, then each id with its array, and read back in
 * that same order.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaBuffer;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前注册的模块的列表
 */

public class ModuleSyncList extends TalritiaModuleMessage {

    /**
     * 所有模块
     */
    private int[] modules;

    /**
     * Starts empty, so a body whose map part fails to decode leaves an empty map rather than null.
     */
    private Map<Integer, int[]> transmitMap = new HashMap<Integer, int[]>();

    public ModuleSyncList() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_SyncList);
    }

    public int[] getModules() {
        return modules;
    }

    public void setModules(int[] modules) {
        this.modules = modules;
    }

    @Override
    protected void decodeBody(TalritiaBuffer buffer) {
        // Read outside the try, so a failure here propagates; only the map part after it may fail
        // quietly.
        this.modules = buffer.getInts();
        // transmitMap部分读取失败时忽略
        try {
            int size = buffer.getInt();
            for (int i = 0; i < size; i++) {
                int id = buffer.getInt();
                int[] values = buffer.getInts();
                transmitMap.put(id, values);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void encodeBody(TalritiaBuffer buffer) {
        buffer.putInts(modules);
        buffer.putInt(transmitMap.size());
        // HashMap order is unspecified, so entries go out in any order; decodeBody puts each back
        // by key.
        for (int id : transmitMap.keySet()) {
            buffer.putInt(id);
            int[] values = transmitMap.get(id);
            buffer.putInts(values);
        }
    }

    public Map<Integer, int[]> getTransmitMap() {
        return transmitMap;
    }

    public void setTransmitMap(Map<Integer, int[]> transmitMap) {
        this.transmitMap = transmitMap;
    }

}
