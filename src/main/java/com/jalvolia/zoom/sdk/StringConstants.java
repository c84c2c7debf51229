/*
 * Holds twenty-one package-visible static string fields, each exactly two characters of letters or
 * digits. They are plain static fields rather than constants, so any code in the package can
 * reassign them. Nothing in this class reads or combines them.
 */
package com.jalvolia.zoom.sdk;

final class StringConstants {
    static String stringConst01 = "2f";
    static String stringConst02 ="93";
    static String stringConst03 = "fj";
    static String stringConst04 = "7f";
    static String stringConst05 = "in";
    static String stringConst06 = "4h";
    static String stringConst07 = "sh";
    static String stringConst08 = "a5";
    static String stringConst09 = "lp";
    static String stringConst10 = "gx";
    static String stringConst11 = "ph";
    static String stringConst12 = "ba";
    static String stringConst13 = "12";
    static String stringConst14 = "i9";
    static String stringConst15 = "5a";
    static String stringConst16 = "ui";
    static String stringConst17 = "h7";
    static String stringConst18 = "ku";
    static String stringConst19 = "2p";
    static String stringConst20 = "b7";
    static String stringConst21 = "7c";
}
