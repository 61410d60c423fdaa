/*
 * Posts a GenerateRequest as JSON to the report service and returns the report text from its
 * answer. Each call to generate reads the address from the codediary.api.url system property, so
 * it can be changed between calls. It sends through the one shared HttpClient and parses the body
 * into GenerateResponse whatever the status. It then turns a non-2xx status, an unparsable body,
 * or a missing or empty report into an IOException whose message says why.
 */
package fun.telletra.codediary;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 把勾选的提交发给日报服务，返回服务生成的日报文本。
 */
public final class GenerateApiClient {

    /** The system property codediary.api.url overrides this address on this machine. */
    public static final String DEFAULT_URL = "http://localhost:8686/api/generate";

    private static final Gson GSON = new Gson();
    /**
     * Shared by every call. The 10-second limit covers only connecting; each request sets its own
     * 2-minute limit for the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private GenerateApiClient() {
    }

    /** Gson sends these public fields under their own names. */
    public static final class GenerateRequest {
        public String machineCode;
        public String clientVersion;
        public String projectName;
        public List<String> commits;
        public String reportFormat;
        public String otherContent;
    }

    /** The service answers {"report": ...}, or {"error": ...} with an error status. */
    private static final class GenerateResponse {
        String report;
        String error;
    }

    /** 服务不可用、返回错误状态或未返回日报时抛出异常，message 说明原因。 */
    @NotNull
    public static String generate(@NotNull GenerateRequest request) throws IOException, InterruptedException {
        String url = System.getProperty("codediary.api.url", DEFAULT_URL);
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            // Only a refused connection is rewrapped with a message naming the url; timeouts and
            // other IO failures propagate unchanged.
            response = HTTP.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (ConnectException e) {
            throw new IOException("无法连接日报服务 " + url, e);
        }
        GenerateResponse answer;
        try {
            // The body is parsed before the status is checked, so an error status can still carry
            // the service's error field. A body that is not JSON, such as an HTML page, leaves
            // answer null.
            answer = GSON.fromJson(response.body(), GenerateResponse.class);
        } catch (JsonParseException e) {
            answer = null;
        }
        // Integer division keeps 200 to 299: 204/100 is 2, while 503/100 is 5 and throws with the
        // status, followed by ": " and the error text when there is one.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("日报服务返回 " + response.statusCode()
                    + (answer != null && answer.error != null ? ": " + answer.error : ""));
        }
        if (answer == null || answer.report == null || answer.report.isEmpty()) {
            throw new IOException("日报服务未返回日报内容");
        }
        return answer.report;
    }
}
