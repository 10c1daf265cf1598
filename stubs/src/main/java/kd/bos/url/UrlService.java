/* Stand-in for the platform: the base URL of this host, from system property mc.domain.url. */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("mc.domain.url", "http://localhost:8080/");
    }
}
