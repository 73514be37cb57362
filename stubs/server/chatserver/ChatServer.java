/*
 * Stand-in for the app's server (it can't be had here): JDK only, run from the project root with
 *   java stubs/server/chatserver/ChatServer.java 8082
 * It answers the three calls the dialogs make under /chat_app/app/ from its own data in memory
 * (hosts, guard packages, users' gold, guards held), as {"m_istatus":1,"m_strMessage":..,"m_object":..},
 * and serves the head images its hosts name under /chat_app/img/. It listens on loopback only.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServer {
    private static final String HEAD_IMAGE_DIR = "stubs/server/";
    private static final Pattern JSON_FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"");
    private static final DateTimeFormatter END_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Host(String nickName, String headImage, int viewerCount, String city) { }

    private record GuardPackage(int gold, int days) { }

    private final Map<Integer, Host> hosts = new HashMap<>();
    private final Map<Integer, GuardPackage> guardPackages = new LinkedHashMap<>();
    private final Map<String, Integer> userGold = new HashMap<>();
    /** End of each guard, keyed by user id and host id. */
    private final Map<String, LocalDateTime> guardEnds = new HashMap<>();
    private final HttpServer server;

    public ChatServer(int port) throws IOException {
        hosts.put(1, new Host("小鹿", "head.png", 128, "杭州"));
        hosts.put(2, new Host("阿星", "head.png", 56, "成都"));
        guardPackages.put(1, new GuardPackage(300, 7));
        guardPackages.put(2, new GuardPackage(1000, 30));
        guardPackages.put(3, new GuardPackage(3000, 90));
        userGold.put("20001", 5000);
        userGold.put("20002", 100);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/chat_app/", this::handle);
        server.start();
    }

    /** What the app's chat.app.url setting takes to talk to this server. */
    public String appBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/chat_app/app/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/chat_app/img/")) {
            byte[] image = Files.readAllBytes(Paths.get(HEAD_IMAGE_DIR,
                    Paths.get(path).getFileName().toString()));
            send(exchange, "image/png", image);
            return;
        }
        Map<String, String> param = param(exchange);
        String answer;
        switch (path) {
            case "/chat_app/app/getActorInfo":
                answer = actorInfo(exchange, param);
                break;
            case "/chat_app/app/getShSetMealList":
                answer = guardPackageList();
                break;
            case "/chat_app/app/saveUserShAnchor":
                answer = saveGuard(param);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        send(exchange, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String actorInfo(HttpExchange exchange, Map<String, String> param) {
        Host host = hosts.get(parseId(param.get("actorId")));
        if (host == null) {
            return refuse("主播不存在");
        }
        String headUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/chat_app/img/"
                + host.headImage();
        return ok(String.format("{\"t_nickName\":\"%s\",\"t_handImg\":\"%s\",\"viewerCount\":%d,\"t_city\":\"%s\"}",
                host.nickName(), headUrl, host.viewerCount(), host.city()));
    }

    private String guardPackageList() {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Map.Entry<Integer, GuardPackage> entry : guardPackages.entrySet()) {
            list.add(String.format("{\"id\":%d,\"gold\":%d,\"days\":%d}",
                    entry.getKey(), entry.getValue().gold(), entry.getValue().days()));
        }
        return ok(list.toString());
    }

    /** Buys a guard package: takes its gold and extends the guard by its days. */
    private String saveGuard(Map<String, String> param) {
        String userId = param.get("userId");
        int hostId = parseId(param.get("AnchorId"));
        GuardPackage guardPackage = guardPackages.get(parseId(param.get("shId")));
        Integer gold = userGold.get(userId);
        if (!hosts.containsKey(hostId)) {
            return refuse("主播不存在");
        }
        if (guardPackage == null) {
            return refuse("守护套餐不存在");
        }
        if (gold == null) {
            return refuse("用户不存在");
        }
        if (gold < guardPackage.gold()) {
            return refuse("金币不足");
        }
        userGold.put(userId, gold - guardPackage.gold());
        String key = userId + ":" + hostId;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime end = guardEnds.getOrDefault(key, now);
        end = (end.isAfter(now) ? end : now).plusDays(guardPackage.days());
        guardEnds.put(key, end);
        return ok("{\"sh_end_time\":\"" + END_TIME.format(end) + "\"}");
    }

    /** The form field "param": a JSON object of string values. */
    private static Map<String, String> param(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> param = new HashMap<>();
        for (String field : body.split("&")) {
            if (field.startsWith("param=")) {
                Matcher matcher = JSON_FIELD.matcher(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    param.put(matcher.group(1), matcher.group(2));
                }
            }
        }
        return param;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String ok(String object) {
        return "{\"m_istatus\":1,\"m_strMessage\":\"操作成功\",\"m_object\":" + object + "}";
    }

    private static String refuse(String message) {
        return "{\"m_istatus\":0,\"m_strMessage\":\"" + message + "\",\"m_object\":null}";
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer chatServer = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("App server stand-in: run the app with -Dchat.app.url=" + chatServer.appBaseUrl());
    }
}
