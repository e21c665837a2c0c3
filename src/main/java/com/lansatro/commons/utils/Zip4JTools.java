package com.lansatro.commons.utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Zip4JTools {

    public static boolean isEncrypted(String zipPath) throws ZipException {
        return new ZipFile(zipPath).isEncrypted();
    }
}
