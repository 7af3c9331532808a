/*
 * Fieldless client message stamped with the error main code and the need-relogin sub code.
 */
package com.talritia.bus.net.protocol.message;

import com.talritia.bus.net.protocol.Protocol;

public class NotifyNeedRelogin extends TalritiaClientMessage {

    public NotifyNeedRelogin() {
        super();
        setMsgCode(Protocol.MAIN_ERROR, Protocol.ERROR_NEEDRELOGIN);
    }
}
