package com.talritia.bus.net.protocol.message;

public class NotifyNeedRelogin extends TalritiaClientMessage {

    public NotifyNeedRelogin() {
        super();
        setMsgCode((byte) 255, (byte) 254);
    }
}
