/*
 * Empty module message marked with the module main code and heartbeat sub code; it has no body
 * fields.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

public class HeartBeat extends TalritiaModuleMessage {

    public HeartBeat() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_HeartBeat);
    }

}
