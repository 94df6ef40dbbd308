/* Stand-in for Aspose.Email's com.aspose.email.MapiProperty (commercial library, not on Maven
 * Central): one MAPI property, its tag and its value in MAPI's little-endian byte form. */
package com.aspose.email;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.aspose.email.system.DateTime;

public class MapiProperty {

    private final long tag;
    private final byte[] data;

    public MapiProperty(long tag, byte[] data) {
        this.tag = tag;
        this.data = data == null ? new byte[0] : data;
    }

    long getTag() {
        return tag;
    }

    /** A 2-, 4- or 8-byte integer value; 4-byte values are read unsigned. */
    public long getLong() {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (data.length) {
            case 2: return buffer.getShort();
            case 4: return buffer.getInt() & 0xFFFFFFFFL;
            case 8: return buffer.getLong();
            default: throw new IllegalStateException("Property " + Long.toHexString(tag) + " is not an integer");
        }
    }

    /** The value as text, by the tag's type (UTF-16LE for Unicode strings). */
    String getString() {
        int type = (int) (tag & 0xFFFF);
        if (type == MapiPropertyType.MAPI_UNICODE) {
            return new String(data, StandardCharsets.UTF_16LE).replace("\0", "");
        }
        if (type == MapiPropertyType.MAPI_STRING || type == MapiPropertyType.MAPI_BINARY) {
            return new String(data, StandardCharsets.UTF_8).replace("\0", "");
        }
        return String.valueOf(getLong());
    }

    /** The byte form of a value of the given MAPI type: strings as UTF-16LE (Unicode) or UTF-8,
     *  numbers and times little-endian, times as FILETIME, arrays one element after another. */
    static byte[] encode(Object value, int type) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(type == MapiPropertyType.MAPI_STRING ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
        }
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        if (value instanceof Boolean) {
            buffer.putShort((short) ((Boolean) value ? 1 : 0));
        } else if (value instanceof Short) {
            buffer.putShort((Short) value);
        } else if (value instanceof Integer) {
            buffer.putInt((Integer) value);
        } else if (value instanceof Long) {
            buffer.putLong((Long) value);
        } else if (value instanceof Float) {
            buffer.putFloat((Float) value);
        } else if (value instanceof Double) {
            buffer.putDouble((Double) value);
        } else if (value instanceof DateTime) {
            buffer.putLong(((DateTime) value).toFileTime());
        } else if (value instanceof UUID) {
            buffer.putLong(((UUID) value).getMostSignificantBits()).putLong(((UUID) value).getLeastSignificantBits());
        } else if (value != null && value.getClass().isArray()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.writeBytes(encode(java.lang.reflect.Array.get(value, i), type & 0x0FFF));
            }
            return out.toByteArray();
        } else {
            return String.valueOf(value).getBytes(StandardCharsets.UTF_16LE);
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);
        return bytes;
    }
}
