/*
 * Drives the parameter cache tool form. It sends a six-digit code to the user named by the system
 * property in RECEIVER, and it queries or clears the local or Redis cache entry for a key only
 * after that code is entered. seed saves a public parameter as user 100, then opens and closes it
 * twice more before the tool reads the caches. Each scenario returns its transcript, which the
 * asserts search.
 */
package kd.bos.form.plugin.param;

import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.param.ParameterData;

class CacheToolTest {
    /**
     * The property the tool reads to find who receives the code; it is cleared after each test so
     * later tests start with no receiver.
     */
    private static final String RECEIVER = "CACHE_QUERY&QUERY_RECEIVER";

    @BeforeEach
    void seed() {
        ParameterData.seed("");
        run("login 100 100", "open sample_public_param", "set sitename HQ", "op save",
                "open sample_public_param", "close", "open sample_public_param", "close");
    }

    @AfterEach
    void noReceiver() {
        System.clearProperty(RECEIVER);
    }

    @Test
    void theReceiverQueriesAndClearsBothCachesWithTheCodeSentToThem() {
        // The first send has no receiver. The next send reaches user 100, and the wrong code "x"
        // is refused. The read step puts the six digits matched from the sent message into
        // msgauthcore, so the later queries pass. Each cache is then queried, cleared and queried
        // again, and last, user 200 tries the local cache with the same code.
        String out = run("open bos_param_cachetool", "click send", "call java.lang.System setProperty \"" + RECEIVER + "\" \"100\"",
                "set cachekey public.sample_public_param", "click send", "set msgauthcore x", "click querylocalcache",
                "read msgauthcore 验证码:(\\d{6})", "click querylocalcache", "click clearlocalcache", "click querylocalcache",
                "set cachekey .SP_PUBLISH_OBJECT", "click queryrediscache", "click clearlrediscache", "click queryrediscache",
                "login 200 100", "click querylocalcache", "close");

        assertTrue(out.contains("> click send\n  tip: 请前往配置接收人.\n"), out);
        assertTrue(out.matches("(?s).*\\[message centre] message to \\[100]: 验证码:\\d{6}，5分钟内有效.\n  success: 发送消息成功.\n.*"), out);
        assertTrue(out.contains("tip: 短信验证码不正确."), out);
        // After a clear, the same key reads as null.
        assertTrue(out.contains("message: {\"sessiontimeout\":30,\"sitename\":\"HQ\"}\n> click clearlocalcache\n  success: 清除成功.\n"
                + "> click querylocalcache\n  message: null\n"), out);
        assertTrue(out.contains("message: {\"publish.sample_public_param.key\":"), out);
        assertTrue(out.contains("> click clearlrediscache\n  success: 清除成功.\n> click queryrediscache\n  message: null\n"), out);
        // Another user holding the correct code is still refused.
        assertTrue(out.contains("> click querylocalcache\n  tip: 您当前没有权限。\n"), out);
    }

    @Test
    void noKeyOrNoCodeSentStopsBeforeTheCache() {
        System.setProperty(RECEIVER, "100");
        String out = run("open bos_param_cachetool", "click queryrediscache", "set cachekey k", "click clearlocalcache", "close");

        // Splitting on the tip marker counts exactly two tips, one per click, so neither click
        // reached a cache.
        assertEquals(2, out.split("  tip: ").length - 1, out);
        assertTrue(out.contains("tip: 缓存key不能为空.\n"), out);
        assertTrue(out.contains("tip: 请先发送短信验证码.\n"), out);
    }
}
