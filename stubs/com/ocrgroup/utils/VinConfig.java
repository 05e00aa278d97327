// Stand-in for the VIN recognition SDK's settings: only those that UniOcrModule sets.
package com.ocrgroup.utils;

public class VinConfig {
    /** Name of the licence file in the app's files folder. */
    public static String licenseId;
    public static boolean isLicWirte;
    public static boolean isImportCrop;
    public static boolean isImportScan;
}
