/*
 * Test entry point that builds the default service factory and registers a TestService with it,
 * printing any exception registration throws.
 */
package com.talritia.bus.net.protocol.test;

import com.talritia.bus.core.net.service.DefaultTalritiaServiceFactory;
import com.talritia.bus.core.net.service.TalritiaServiceFactory;

public class Main {

    public static void main(String[] args) {
        TalritiaServiceFactory serviceFactory = new DefaultTalritiaServiceFactory();
        try {
            TestService ts = new TestService();
            serviceFactory.registerTalritiaService(ts);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
