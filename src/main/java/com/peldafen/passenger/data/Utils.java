/*
 * Provides one static check, isNull, which treats null, the strings "null" and "0", and zero
 * Integer, Long or Float values as empty.
 */
package com.peldafen.passenger.data;

public class Utils {

    public static boolean isNull(Object value){
        if(value==null){
            return true;
        }else if("null".equals(value)){
            return true;
        }else if("0".equals(value)){
            return true;
        }
        if(value instanceof Integer){
           if((Integer) value==0){
                return true;
            }
        }
        if(value instanceof Long){
            if((Long) value==0){
                return true;
            }
        }
        if(value instanceof Float){
            // Unboxing compares numerically, so -0.0f also counts as zero.
            if((Float) value==0){
                return true;
            }
        }
        return false;
    }
}
