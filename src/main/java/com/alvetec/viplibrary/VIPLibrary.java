package com.alvetec.viplibrary;

/**
 * Check image processing library.
 */
public class VIPLibrary {
    /**
     * Logs the endorsement test's requests and replies.
     */
    public static boolean debug = false;
}
