/*
 * Module message telling a module that another module has gone offline, carrying the offline
 * module's id.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

/**
 * 通知指定模块有另外一个模块已经下线
 * 
 * @see ModuleLogon
 * 
 */

public class ModuleOffLine extends TalritiaModuleMessage {

    /**
     * 已下线的模块
     */
    private int offlineModule;

    public ModuleOffLine() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_OffLine);
    }

    public int getOfflineModule() {
        return offlineModule;
    }

    /**
     * Stores the id as given; nothing here checks that it names a known module.
     */
    public void setOfflineModule(int offlineModule) {
        this.offlineModule = offlineModule;
    }

}
