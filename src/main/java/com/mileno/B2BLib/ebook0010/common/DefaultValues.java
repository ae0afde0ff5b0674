package com.mileno.B2BLib.ebook0010.common;

public class DefaultValues {

    /**
     * These are shared mutable statics, so a write changes them for every reader.
     */
    public static String shareInfo="0"; //디폴트 값
    public static String shareTitle=""; //빈 String 값
    

}
