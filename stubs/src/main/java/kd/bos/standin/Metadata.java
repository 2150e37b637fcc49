// Stand-in for the platform's metadata store: one JSON file per form or entity, metadata/<number>.json.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Metadata {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject read(String number) {
        if (number == null) {
            return null;
        }
        return FILES.computeIfAbsent(number.toLowerCase(), n -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                if (in == null) {
                    return null;
                }
                return JSON.parseObject(new String(Database.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + n + ": " + e.getMessage(), e);
            }
        });
    }
}
