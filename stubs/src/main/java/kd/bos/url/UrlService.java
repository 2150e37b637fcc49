// Stand-in for the platform's UrlService: the address of this server, the setting bos.domain.url.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("bos.domain.url", "http://localhost:8080/ierp");
    }
}
