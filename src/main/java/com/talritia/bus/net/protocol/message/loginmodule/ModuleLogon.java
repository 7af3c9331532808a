/*
 * Module message by which a module gives its id and the module ids whose login and logout events
 * it wants passed on.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

/**
 * 模块关注指定模块上线等相关消息的请求
 */

public class ModuleLogon extends TalritiaModuleMessage {

    /**
     * 模块ID
     */
    private int moduleId;

    /**
     * 对哪些模块的登录/登出等消息感兴趣
     */
    private int[] transmitModuleId = new int[0];

    public ModuleLogon() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_Logon);
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Starts as an empty array, so this returns null only after setTransmitModuleId(null); the
     * array is returned and stored as is.
     */
    public int[] getTransmitModuleId() {
        return transmitModuleId;
    }

    public void setTransmitModuleId(int[] transmitModuleId) {
        this.transmitModuleId = transmitModuleId;
    }

}
