/*
 * Callback for pushMessage, called once with Success and the reply or Timeout and null.
 */
package com.talritia.bus.core.net.handler;

import com.talritia.bus.core.net.protocol.message.TalritiaMessage;

@FunctionalInterface
public interface IReturnMessage {
    enum ReturnCode {Success, Timeout}

    void onReturnMessage(ReturnCode retCode, TalritiaMessage retMsg);
}
