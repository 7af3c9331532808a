/*
 * Test client message holding sample fields of several types under main code 11, sub code 22. Its
 * encodeBody refills the samples before handing off to the inherited encoding, so values given
 * through setters are replaced by the samples whenever the message is encoded.
 */
package com.talritia.bus.net.protocol.test;

import com.talritia.bus.net.protocol.message.TalritiaBuffer;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;

public class TestMessage extends TalritiaClientMessage {

    private int var1;

    private short var2;

    private String var3;

    private byte[] var4;

    private String[] var5;

    public TestMessage() {
        super();
        setMsgCode((byte) 11, (byte) 22);
        init();
    }

    /**
     * Called by both the constructor and encodeBody, so a new message and an encoded one hold the
     * same sample values.
     */
    private void init() {
        var1 = 123123130; // 4
        var2 = 231; // 2
        var3 = "测试字符串123abc"; // 2 + len
        var4 = new byte[] { 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 };// 2 + len
        // Mixes non-ASCII and ASCII strings, like var3.
        var5 = new String[] { "字符1", "string2", "333", "444", "字符5" };
    }

    @Override
    protected void encodeBody(TalritiaBuffer buffer) {
        init();
        super.encodeBody(buffer);
    }

    public int getVar1() {
        return var1;
    }

    public void setVar1(int var1) {
        this.var1 = var1;
    }

    public short getVar2() {
        return var2;
    }

    public void setVar2(short var2) {
        this.var2 = var2;
    }

    public String getVar3() {
        return var3;
    }

    public void setVar3(String var3) {
        this.var3 = var3;
    }

    public byte[] getVar4() {
        return var4;
    }

    public void setVar4(byte[] var4) {
        this.var4 = var4;
    }

    public String[] getVar5() {
        return var5;
    }

    public void setVar5(String[] var5) {
        this.var5 = var5;
    }
}
