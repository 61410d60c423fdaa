// Stand-in for CodeDiary's report service (the maker's server, an AI writer), which can't be had
// here. It builds the report from the request it gets: the project name, each commit's message,
// the report format when one is set and the other content when there is some. Nothing is canned.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fun.telletra.codediary.GenerateApiClient;
import fun.telletra.codediary.GenerateApiClient.GenerateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ReportServer {

    private static final Gson GSON = new Gson();

    private ReportServer() {
    }

    /** Listens on the port given, or on the one GenerateApiClient.DEFAULT_URL names. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(GenerateApiClient.DEFAULT_URL).getPort();
        start(port);
        System.out.println("日报服务已启动: http://localhost:" + port + "/api/generate");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/generate", ReportServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        GenerateRequest request;
        try (InputStream in = exchange.getRequestBody()) {
            request = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), GenerateRequest.class);
        } catch (JsonParseException e) {
            request = null;
        }
        int status = 200;
        Map<String, String> answer;
        if (!"POST".equals(exchange.getRequestMethod()) || request == null || request.commits == null || request.commits.isEmpty()) {
            status = 400;
            answer = Map.of("error", "无法读取请求");
        } else {
            System.out.println("收到请求: 机器码 " + request.machineCode + ", 版本 " + request.clientVersion
                    + ", 项目 " + request.projectName + ", " + request.commits.size() + " 条提交");
            answer = Map.of("report", report(request));
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One line per commit: the message after the detail's header lines, and its short hash. */
    private static String report(GenerateRequest request) {
        StringBuilder report = new StringBuilder("项目: ").append(request.projectName).append('\n');
        if (request.reportFormat != null && !request.reportFormat.isEmpty()) {
            report.append(request.reportFormat).append('\n');
        }
        int n = 1;
        for (String commit : request.commits) {
            String[] parts = commit.split("\n\n", 2);
            String message = parts[parts.length - 1].trim().replaceAll("\\s*\n\\s*", " ");
            String hash = commit.startsWith("Hash: ") ? commit.substring(6, Math.min(13, commit.length())) : "";
            report.append(n++).append(". ").append(message).append(hash.isEmpty() ? "" : " (" + hash + ")").append('\n');
        }
        if (request.otherContent != null && !request.otherContent.isEmpty()) {
            report.append("其他: ").append(request.otherContent).append('\n');
        }
        return report.toString();
    }
}
