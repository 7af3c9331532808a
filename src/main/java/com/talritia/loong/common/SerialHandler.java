/*
 * Serializes a typed list as a four-byte big-endian count followed by each element's own bytes. It
 * reads such a list back through SerialHelper.parseListFrom, and the result replaces the held
 * list.
 */
package com.talritia.loong.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SerialHandler<T extends AbstractBaseData> {

    public List<T> list = new ArrayList<T>();
    protected Class<T> entityClass;

    public SerialHandler(List<T> list, Class<T> clazz) {
        this.list = list;
        this.entityClass = clazz;
    }

    /**
     * 对象序列化
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        toBytes(dos);
        return bos.toByteArray();
    }

    public void toBytes(DataOutputStream dos) {

        try {
            // list长度，后续为各元素数据
            dos.writeInt(list.size());
            for (AbstractBaseData t : list) {
                t.toBytes(dos);

            }
        } catch (Exception e) {
        }

    }

    /**
     * 对象反序列化
     */
    public List<T> parseFrom(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        return parseFrom(bis);
    }

    /**
     * 对象反序列化（使用数据流）
     */
    public List<T> parseFrom(InputStream in) {
        DataInputStream dis = new DataInputStream(in);
        // The parsed list replaces the field, so a list passed to the constructor is no longer
        // referenced after a parse.
        list = SerialHelper.parseListFrom(entityClass, dis);
        return list;
    }
}
