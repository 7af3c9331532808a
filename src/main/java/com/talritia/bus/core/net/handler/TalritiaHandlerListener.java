/*
 * Hook that receives a TalritiaHandler through initTalritiaHandler.
 */
package com.talritia.bus.core.net.handler;

public interface TalritiaHandlerListener {
    public void initTalritiaHandler(TalritiaHandler handler);
}
