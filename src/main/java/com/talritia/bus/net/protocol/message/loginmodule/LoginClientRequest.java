package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

/**
 * 注册客户端的请求
 */

public class LoginClientRequest extends TalritiaClientMessage {

    /**
     * 注册的模块ID
     */
    private short moduleId;

    /**
     * 注册的模块的实例代码
     */
    private short instanceId;

    /**
     * Same fields as LoginModuleRequest, but sent under MODULE_ClientLoginRequest, so receivers
     * tell the two apart by code alone.
     */
    public LoginClientRequest() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_ClientLoginRequest);
    }

    public short getModuleId() {
        return moduleId;
    }

    /**
     * getGlobalID keeps only the low 8 bits of moduleId. With instanceId 5, moduleId 2 gives
     * 0x0205 (517), and so does 0x102.
     */
    public void setModuleId(short moduleId) {
        this.moduleId = moduleId;
    }

    public short getInstanceId() {
        return instanceId;
    }

    /**
     * Instance ids above 255 collide in getGlobalID with lower ones; for example, 261 and 5 both
     * give low byte 5.
     */
    public void setInstanceId(short instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * 取得仅仅用于标识Client的全局ID The global ID would combine the moduleId and the instanceId
     * to create a single integer. The high byte is the moduleId and the low byte is the instanceId
     */

    public int getGlobalID() {
        // 取moduleId的低8位,向左(高位)移8位
        int high = (this.moduleId << 8 & 0xff00);
        // 取得低位
        int low = (this.instanceId & 0xff);
        // 合并高位与低位
        int globalId = high | low;
        // 确保只有16位有效
        return 0xffff & globalId;
    }
}
