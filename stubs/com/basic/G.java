package com.basic;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device SDK's helpers, which can't be had.
 */
public class G {
    /**
     * Lays out an object as the C struct that the SDK takes: its public int fields named
     * st_&lt;n&gt;_&lt;name&gt;, in order of n, as little-endian 32-bit ints.
     */
    public static byte[] ObjToBytes(Object obj) {
        Map<Integer, Field> fields = new TreeMap<>();
        for (Field field : obj.getClass().getFields()) {
            String[] parts = field.getName().split("_", 3);
            if (field.getType() == int.class && parts.length == 3 && parts[0].equals("st")) {
                fields.put(Integer.parseInt(parts[1]), field);
            }
        }
        ByteBuffer bytes = ByteBuffer.allocate(fields.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (Field field : fields.values()) {
                bytes.putInt(field.getInt(obj));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return bytes.array();
    }
}
