/*
 * Records who issued a command: its session, client id and a 16-bit source id, whose two bytes are
 * also kept split out as module and instance ids.
 */
package com.talritia.bus.net.protocol.message;

public class UserInfo {

    /**
     * 发出命令的客户端通道Id
     */
    private int sessionId;
    
    /**
     * 发出命令的客户端Id
     */
    private long talritiaId;
    
    /**
     * 发出命令的客户端所在的模块ID
     */
    private int srcModuleId;
    
    /**
     * 发出命令的客户端所在的模块的实例ID
     */
    private int srcInstanceId;
    
    /**
     * 发出命令的客户端的标识
     */
    private int srcId;
    
    /**
     * Only the low 16 bits of srcId are split: bits 8 to 15 become the module id and bits 0 to 7
     * the instance id, so srcId 0x0305 gives module 3, instance 5, and higher bits are dropped.
     */
    public UserInfo(int srcId, int sessionId, long talritiaId) {
        super();
        this.sessionId = sessionId;
        this.talritiaId = talritiaId;
        srcModuleId = (srcId >> 8) & 0xff;
        srcInstanceId = srcId & 0xff;
        this.srcId = srcId;
    }
    
    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSrcModuleId() {
        return srcModuleId;
    }

    public void setSrcModuleId(int srcModuleId) {
        this.srcModuleId = srcModuleId;
    }

    public int getSrcInstanceId() {
        return srcInstanceId;
    }

    public void setSrcInstanceId(int srcInstanceId) {
        this.srcInstanceId = srcInstanceId;
    }

    public int getSrcId() {
        return srcId;
    }

    public long getTalritiaId() {
        return talritiaId;
    }

    public void setTalritiaId(long talritiaId) {
        this.talritiaId = talritiaId;
    }

    /**
     * Only srcId changes here; srcModuleId and srcInstanceId keep the values split at
     * construction.
     */
    public void setSrcId(int srcId) {
        this.srcId = srcId;
    }
}
