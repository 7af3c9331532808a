/*
 * Test handler whose annotated method takes a TalritiaHandler and a TestMessage and only prints a
 * line; errorExample has no annotation.
 */
package com.talritia.bus.net.protocol.test;

import com.talritia.bus.core.net.handler.TalritiaHandler;
import com.talritia.bus.core.net.service.TalritiaMessageHandler;

public class TestService {

    @TalritiaMessageHandler
    public void handleTestMessage(TalritiaHandler handle, TestMessage message) {
        System.out.println("...");
    }

    public void errorExample() {
    }
}
