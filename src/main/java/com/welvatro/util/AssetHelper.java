package com.welvatro.util;

public class AssetHelper {
    
    /**
     * Example: host "DEFAULT", filename "lib.jar" gives "_DEFAULT__lib.jar".
     */
    public static String mungedName(String host, String filename) {
        return "_"+host+"__"+filename;
    }
    
    // converts a user-friendly asset filename into names usable in assets dir.
    public static String resolveAssetFilename(String host, String filename) {
        if(null == host) host = "(null)";
        String[] parts = filename.split("#");

        // A "host#file" name overrides the host argument; text after a second "#" is dropped.
        if(parts.length > 1) {
            host = parts[0];
            filename = parts[1];
        }
        return mungedName(host, filename);
    }
}
