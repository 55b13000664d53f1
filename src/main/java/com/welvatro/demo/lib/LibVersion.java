package com.welvatro.demo.lib;

/**
 * The version of the lib, read by SystemConfig.getLibVersion.
 */
public class LibVersion {
    public static String version = "1.0.0";
}
