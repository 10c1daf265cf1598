/* Stand-in for the platform: HTTP GET with the JDK client; null when the server cannot be reached. */
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpClientUtils {

    private static final Log logger = LogFactory.getLog(HttpClientUtils.class);

    public static String get(String url, Map<String, String> header, Map<String, Object> params) {
        StringJoiner query = new StringJoiner("&");
        if (params != null) {
            params.forEach((k, v) -> query.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
        }
        String target = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(30)).GET();
        if (header != null) {
            header.forEach((k, v) -> {
                if (v != null) {
                    request.header(k, v);
                }
            });
        }
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            logger.warn("HTTP GET " + target + " failed: " + e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
