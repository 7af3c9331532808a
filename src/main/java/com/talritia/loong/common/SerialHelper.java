/*
 * Static helpers that build element instances by reflection and read or write counted lists of
 * them. Reading takes a four-byte count, then creates each element with its no-argument
 * constructor and fills it from the same stream. Writing emits the count and then each element in
 * turn. Failures are logged and not thrown, so callers receive a partial list or null.
 */
package com.talritia.loong.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialHelper {

    private static final Logger log = LoggerFactory.getLogger(SerialHelper.class);

    public static DataInputStream getDis(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static DataOutputStream getDos() {
        return new DataOutputStream(new ByteArrayOutputStream());
    }

    public static <T extends SerialBytes> List<T> parseListFrom(Class<T> clazz, DataInputStream dis) {
        List<T> list = new ArrayList<T>();
        try {
            int size = dis.readInt();
            for (int i = 0; i < size; ++i) {
                T item = readListItem(clazz, dis);
                // A null item means the class could not be instantiated; reading stops and the
                // elements read so far are returned.
                if (item == null) {
                    break;
                }
                list.add(item);
            }
        } catch (IOException e) {
            // A read error, such as the stream ending before size items, also ends the loop and
            // keeps the items already parsed.
            e.printStackTrace();
            log.error("", e);
        }

        return list;
    }

    private static <T extends SerialBytes> T readListItem(Class<T> clazz, DataInputStream dis) throws IOException {
        try {
            T el = clazz.newInstance();
            // initFrom is called directly so its IOException reaches parseListFrom and ends the
            // loop; parseFrom would print and swallow it.
            if (el instanceof AbstractBaseData) {
                ((AbstractBaseData) el).initFrom(dis);
            } else {
                el.parseFrom(dis);
            }
            return el;
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("", e);
        }

        return null;
    }

    public static <T extends SerialBytes> T parseFrom(Class<T> clazz, DataInputStream dis) {
        try {
            T el = clazz.newInstance();
            el.parseFrom(dis);
            return el;
        } catch (InstantiationException e) {
            e.printStackTrace();
            log.error("", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            log.error("", e);
        }

        return null;
    }

    public static void toClientBytes(List<AbstractBaseData> list, DataOutputStream dos) {
        // Null or empty lists write nothing, not even a zero count, unlike SerialHandler, which
        // writes a count of zero.
        if (list == null || list.isEmpty()) {

            return;
        }

        try {
            dos.writeInt(list.size());
            for (AbstractBaseData sb : list) {
                sb.toBytes(dos);

            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
        }
    }

    public static byte[] toClientBytes(List<AbstractBaseData> list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        toClientBytes(list, dos);
        return bos.toByteArray();
    }
}
