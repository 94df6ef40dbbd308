/*
 * Masks IP addresses, host names and mail addresses in strings and JSON when
 * GeneralUtil.isGDPREnabled() is true, and returns input unchanged otherwise. The array form masks
 * each object. The object form masks the IP and HOST_NAME keys and a nested nodeStats object. The
 * string form picks the IP or mail masker by type index.
 */
package com.calvodex.rmp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataMaskUtil {

    /**
     * Each objectType value equals the constant's ordinal, and objectTypes caches values() so
     * maskData can index it by the number callers pass.
     */
    public enum MaskObjectTypes {
        IP(0), MAIL(1);

        public int objectType;
        public static MaskObjectTypes[] objectTypes;

        static {
            objectTypes = MaskObjectTypes.values();
        }

        MaskObjectTypes(int objectType) {
            this.objectType = objectType;
        }
    }

    private static String maskIpAddress(String hostName) {

        String maskedData = "";
        Pattern pattern
                = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");

        Matcher matcher = pattern.matcher(hostName);

        if(matcher.matches()){
            String[] arr = hostName.split("\\.");
            maskedData = arr[0]+"."+arr[1]+".";
            for (int i=0; i< arr[2].length(); i++){
                maskedData +="*";
            }
            maskedData +=".";
            for (int i=0; i< arr[3].length(); i++){
                maskedData +="*";
            }

        }else {
            int length = hostName.length();
            int showLength = 4;
            maskedData = hostName.substring(0, showLength < length ? showLength : length);
            for (int i=showLength; i<length; i++){
                maskedData += '*';
            }
        }
        return maskedData;
    }

    private static String maskMailAddress(String mailId) {

        String maskedData = "";
        if(mailId.contains("@")){
            String[] val = mailId.split("\\@");
            int length = val[0].length();
            int showLength = 2;
            maskedData = val[0].substring(0, showLength < length ? showLength : length);
            for (int i=showLength; i<length; i++){
                maskedData += '*';
            }
            maskedData += '@'+val[1];
        }else{
            return mailId;
        }
        return maskedData;
    }

    /**
     * Replaces each element in place with its masked copy; every element must be a JSONObject.
     */
    public static JSONArray maskData(JSONArray data){
        if(!GeneralUtil.isGDPREnabled()){
            return data;
        }
        for(int i =0; i<data.length(); i++){
            data.put(i, maskData(data.getJSONObject(i)));
        }
        return data;
    }

    public static JSONObject maskData(JSONObject data){
        if(!GeneralUtil.isGDPREnabled()){
            return data;
        }
        // Masks a copy while removing each handled key from the input, so the loop ends once none
        // of the three keys remains, and the caller's object loses them. nodeStats is masked
        // recursively.
        JSONObject maskedData = new JSONObject(data.toString());
        while (true){
            if(data.has("IP")) {
                maskedData.put("IP", maskData(data.getString("IP"), MaskObjectTypes.IP.ordinal()));
                data.remove("IP");
            }
            else if(data.has("HOST_NAME")) {
                maskedData.put("HOST_NAME", maskData(data.getString("HOST_NAME"), MaskObjectTypes.IP.ordinal()));
                data.remove("HOST_NAME");
            }
            else if(data.has("nodeStats")) {
                maskedData.put("nodeStats", maskData(data.getJSONObject("nodeStats")));
                data.remove("nodeStats");
            } else{
                break;
            }
        }
        return maskedData;
    }

    /**
     * type indexes objectTypes, so it must be 0 or 1 or the lookup throws.
     */
    public static String maskData(String data, int type){
        String maskedData = "";
        if(!GeneralUtil.isGDPREnabled()){
            return data;
        }
        switch (MaskObjectTypes.objectTypes[type]){
            case IP:
                maskedData = DataMaskUtil.maskIpAddress(data);
                break;
            case MAIL:
                maskedData = DataMaskUtil.maskMailAddress(data);
                break;
        }
        return maskedData;
    }
}
