package ru.prinoto.stickman.utils;

public class AudioUtils {

    /** Music file extensions the player takes (BASS stream formats). */
    public static final String[] SUPPORTED_FORMATS = {
            ".mp3",
            ".ogg",
            ".wav"
    };
}
