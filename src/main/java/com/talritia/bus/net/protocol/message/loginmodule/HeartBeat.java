package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

public class HeartBeat extends TalritiaModuleMessage {

    public HeartBeat() {
        super();
        setMsgCode((byte) 1, (byte) 8);
    }

}
