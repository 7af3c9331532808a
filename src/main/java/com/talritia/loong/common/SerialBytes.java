/*
 * Declares serialization to and from byte arrays and streams, the contract SerialHelper
 * instantiates and fills.
 */
package com.talritia.loong.common;

import java.io.InputStream;
import java.io.OutputStream;

public interface SerialBytes {
    byte[] toBytes(); // 对象序列化

    void writeTo(OutputStream out); // 对象序列化（使用数据流）

    void parseFrom(byte[] data); // 对象反序列化

    void parseFrom(InputStream in); // 对象反序列化（使用数据流）
}
