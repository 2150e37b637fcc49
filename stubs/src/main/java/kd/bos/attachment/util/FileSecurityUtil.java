// Stand-in for the platform's FileSecurityUtil: closes streams and deletes files quietly.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileSecurityUtil {
    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing to do: the stream is gone
        }
    }

    public static void safeDeleteFile(File file) {
        try {
            if (file != null) {
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            file.deleteOnExit();
        }
    }
}
