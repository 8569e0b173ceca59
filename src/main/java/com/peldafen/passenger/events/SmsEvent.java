/*
 * Carries a single code string in the public mCode field.
 */
package com.peldafen.passenger.events;

public class SmsEvent {

    public String mCode;

    public SmsEvent(String code){
        this.mCode = code;
    }

}
