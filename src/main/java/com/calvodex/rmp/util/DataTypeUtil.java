/*
 * Static, stateless helpers that unbox lists into primitive arrays and box them back, write bytes
 * as backslash-escaped hex, pack a UUID into 16 bytes, decode bytes to chars with a named charset,
 * and report the native byte order.
 */
package com.calvodex.rmp.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

public class DataTypeUtil {

    public static int[] getArrayListAsIntArray(ArrayList<Integer> array) {
        int[] convert = new int[array.size()];
        for(int i = 0; i < array.size(); i++) {
                convert[i] = array.get(i);
        }
        return convert;
    }
    /**
     * Decides by attempting a cast, so only an Integer instance passes; a Long or a digit String
     * fails with ClassCastException and yields false, while null casts without error and yields
     * true.
     */
    public static Boolean isInteger(Object val) {
        try {
            Integer temp = (Integer) val;
            return true;
        }       catch(Exception e) {
            return false;
        }
    }
    public static byte[] getUUIDAsByteArray(UUID uuid) {
        // ByteBuffer writes big-endian by default, so bytes 0-7 hold the most significant half and
        // bytes 8-15 the least significant half.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
    public static String byteArrayToHexString(byte[] ba) {
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
            // The pattern puts a literal backslash before two lowercase hex digits, so byte 0x0a
            // becomes "\0a" and -1 becomes "\ff", three characters per byte.
            hex.append(String.format("\\%02x", b));
        }
        return hex.toString();
    }
    public static byte[] arrayListToByteArray(ArrayList<Byte> arrList) {
        byte[] byteArr = new byte[arrList.size()];
        for(int i = 0; i < arrList.size(); i++) {
            byteArr[i] = arrList.get(i);
        }
        return byteArr;
    }
    public static ArrayList<Byte> bytesArraytoArrayList(byte[] in) {
        ArrayList<Byte> temp = new ArrayList<Byte>(in.length);
        for(int i = 0; i < in.length; i++) {
            temp.add(in[i]);
        }
        return temp;
    }
         // Converts a sequence of bytes to a sequence of characters using the given encoding type
    public static  char[] getCharsFromBytes(byte[] bytes, String type) {
        try {
            String byteConvert = new String(bytes, type);
            return byteConvert.toCharArray();
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name is logged and the method falls through to return null rather
            // than throwing.
            java.util.logging.Logger.getLogger(DataTypeUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

     public static String getHexStringFromGuid(byte[] guid) {
        StringBuilder sBuilder = new StringBuilder();
        for (Byte b : guid) {
            sBuilder.append(String.format("\\%02x", b));
        }
        return sBuilder.toString();
    }
         // Converts bytes to characters using the given encoding type and returns count characters from startIndex
    public static  char[] getCharsFromBytes(byte[] bytes, String type, int startIndex, int count) {
        // startIndex and count index the decoded chars, not the bytes; startIndex + count beyond
        // the decoded length throws ArrayIndexOutOfBoundsException.
        char[] charArr = getCharsFromBytes(bytes, type);
        char[] result = new char[count];
        for(int i = 0; i < count; i++) {
            result[i] = charArr[i + startIndex];
        }
        return result;
    }
    public static boolean isBigEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }
    public static boolean isLittleEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
    }
     public static byte[] getUnicodeBytes(String string) {
        try {
            // Each char becomes two bytes, low byte first, with no byte-order mark, so "A" gives
            // 0x41 then 0x00.
            byte[] byteStr = string.getBytes("UTF-16LE");
            final byte[] resultByte = new byte[byteStr.length];
            // Each UTF-16LE code unit keeps its low byte and its high byte, so the length
            // stays twice the char count.
            for(int i = 0; i < byteStr.length; i=i+2) {
                resultByte[i] = byteStr[i];
                resultByte[i+1] = byteStr[i+1];
            }
            return resultByte;
        } catch (Exception e) {
            // Any failure, including a null argument, returns a one-element array instead of
            // throwing.
            return new byte[1];
        }
     }

}
