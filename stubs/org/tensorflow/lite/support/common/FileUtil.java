/*
 * Stand-in for TensorFlow Lite's model file loader: the app asset is copied to a cache file, which
 * is mapped read-only (an app maps its uncompressed asset in place).
 */
package org.tensorflow.lite.support.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

    private FileUtil() {
    }

    public static MappedByteBuffer loadMappedFile(Context context, String filePath) throws IOException {
        File copy = File.createTempFile("model", null, context.getCacheDir());
        try {
            // Compressed assets load here too, unlike the library's loader, which fails on them.
            try (InputStream in = context.getAssets().open(filePath)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try (FileChannel channel = FileChannel.open(copy.toPath())) {
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } finally {
            copy.delete();
        }
    }
}
