/*
 * Module message announcing that a module logs off, carrying only that module's id under the
 * module main code and logoff sub code.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

/**
 * 模块注销的消息
 */

public class ModuleLogoff extends TalritiaModuleMessage {

    /**
     * 注销的ID
     */
    private int moduleId;

    public ModuleLogoff() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_Logoff);
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }
}
