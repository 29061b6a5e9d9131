package app.decode.file;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

/**
 * Declares itself able to handle every File: handles() ignores both the file and the params and always
 * returns true.
 */
public class FileResourceDecoder implements ResourceDecoder<File, File> {
    @Override
    public boolean handles(File file, Options params) {
        return true;
    }

    /**
     * Wraps the file as it is. The width, height and params arguments are never used.
     */
    @Override
    public Resource<File> decode(File file, int width, int height, Options params) {
        return new FileResource(file);
    }
}
