/*
 * Runs GenerateApiClient against an in-process HttpServer on a free loopback port. The handler
 * records the request body in sent and answers with the status and answer the test set beforehand.
 * startService points codediary.api.url at the server and stopService clears it, so each test
 * talks only to its own server.
 */
package fun.telletra.codediary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenerateApiClientTest {

    private HttpServer server;
    private String sent;
    private int status;
    private String answer;

    @BeforeEach
    void startService() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/generate", exchange -> {
            sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters, because each Chinese character
            // takes several bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("codediary.api.url", "http://localhost:" + server.getAddress().getPort() + "/api/generate");
    }

    @AfterEach
    void stopService() {
        System.clearProperty("codediary.api.url");
        server.stop(0);
    }

    @Test
    void postsEveryFieldAsJsonAndReturnsTheReport() throws Exception {
        status = 200;
        answer = "{\"report\":\"今日完成导出功能\"}";
        GenerateApiClient.GenerateRequest request = new GenerateApiClient.GenerateRequest();
        request.machineCode = "m-1";
        request.clientVersion = "26.01.30";
        request.projectName = "demo";
        request.commits = List.of("Hash: a", "Hash: b");
        request.reportFormat = "今日工作：";
        request.otherContent = "明天联调";
        assertEquals("今日完成导出功能", GenerateApiClient.generate(request));
        // Comparing parsed JSON trees makes field order and whitespace irrelevant.
        assertEquals(JsonParser.parseString("{\"machineCode\":\"m-1\",\"clientVersion\":\"26.01.30\",\"projectName\":\"demo\","
                + "\"commits\":[\"Hash: a\",\"Hash: b\"],\"reportFormat\":\"今日工作：\",\"otherContent\":\"明天联调\"}"),
                JsonParser.parseString(sent));
    }

    @Test
    void errorStatusOrAnswerWithoutReportThrows() {
        status = 503;
        answer = "{\"error\":\"模型繁忙\"}";
        assertEquals("日报服务返回 503: 模型繁忙", generateFails());
        status = 200;
        // {} parses to a response with no report, so a 200 status alone is not enough.
        answer = "{}";
        assertEquals("日报服务未返回日报内容", generateFails());
        // The HTML cannot be parsed as JSON, so the answer becomes null and the same message is
        // given.
        answer = "<html>oops</html>";
        assertEquals("日报服务未返回日报内容", generateFails());
    }

    private String generateFails() {
        // An empty request is enough here, because the handler ignores what was sent.
        return assertThrows(IOException.class, () -> GenerateApiClient.generate(new GenerateApiClient.GenerateRequest())).getMessage();
    }
}
