/*
 * Carries the bus's answer to a client login as a client message: a result code, a failure text,
 * and the module and instance ids.
 */
package com.talritia.bus.net.protocol.message.loginmodule;

import com.talritia.bus.net.protocol.Protocol;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

/**
 * 注册客户端的应答
 */

public class LoginClientResponse extends TalritiaClientMessage {

    /**
     * 结果码, 0 表示注册成功
     */
    private int code;

    /**
     * 注册失败的原因
     */
    private String msg;

    /**
     * 注册的模块ID
     */
    private short moduleId;

    /**
     * 注册的模块的实例代码
     */
    private short instanceId;

    /**
     * The code is fixed here from the main-module group and the client-login-response sub-code, so
     * an instance created empty to decode into already has it.
     */
    public LoginClientResponse() {
        super();
        setMsgCode(Protocol.MAIN_MODULE, Protocol.MODULE_ClientLoginResponse);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public short getModuleId() {
        return moduleId;
    }

    public void setModuleId(short moduleId) {
        this.moduleId = moduleId;
    }

    public short getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(short instanceId) {
        this.instanceId = instanceId;
    }
}
