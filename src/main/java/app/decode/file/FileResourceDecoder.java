package app.decode.file;

import java.io.File;

import p1.g_2;
import p1.h_2;

import s1.c_2;

/**
 * Declares itself able to handle every File: a() ignores both the file and the params and always
 * returns true.
 */
public class FileResourceDecoder implements h_2<File, File> {
    @Override
    public boolean a(File file, g_2 params) {
        return true;
    }

    /**
     * Wraps the file as it is. The width, height and params arguments are never used.
     */
    @Override
    public c_2<File> b(File file, int width, int height, g_2 params) {
        return new FileResource(file);
    }
}
