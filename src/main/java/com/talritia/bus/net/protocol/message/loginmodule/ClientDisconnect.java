/*
 * Module message reporting that a client went offline, carrying that client's id and session id
 * under the module main code and client-disconnect sub code.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaModuleMessage;

public class ClientDisconnect extends TalritiaModuleMessage {

    /**
     * 断开的客户端ID
     */
    public long offlineClientId;

    /**
     * 断开的客户端SessionID
     */
    public int offlineClientSessionId;

    public ClientDisconnect() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_ClientDisconnect);
    }

    /**
     * The fields are also public, so these accessors and direct field access read and write the
     * same values.
     */
    public long getOfflineClientId() {
        return offlineClientId;
    }

    public void setOfflineClientId(long offlineClientId) {
        this.offlineClientId = offlineClientId;
    }

    public int getOfflineClientSessionId() {
        return offlineClientSessionId;
    }

    public void setOfflineClientSessionId(int offlineClientSessionId) {
        this.offlineClientSessionId = offlineClientSessionId;
    }
}
