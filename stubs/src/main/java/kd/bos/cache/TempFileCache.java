// Stand-in for the platform's temp-file cache: keeps the bytes of a file for its lifetime, under a URL of its own.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Database;
import kd.bos.url.UrlService;

public class TempFileCache {
    private static final Map<String, TempFile> FILES = new ConcurrentHashMap<>();

    private static final class TempFile {
        private final byte[] bytes;
        private final long expires;

        TempFile(byte[] bytes, long expires) {
            this.bytes = bytes;
            this.expires = expires;
        }
    }

    /** Keeps the stream's bytes for timeoutSeconds and gives the URL they are downloaded from. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + UUID.randomUUID().toString().replace("-", "")
                + "&name=" + name;
        try {
            FILES.put(url, new TempFile(Database.readAll(in), System.currentTimeMillis() + timeoutSeconds * 1000L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** Whether the URL holds a file whose lifetime has not run out. */
    public boolean exists(String url) {
        TempFile file = url == null ? null : FILES.get(url);
        return file != null && file.expires > System.currentTimeMillis();
    }
}
