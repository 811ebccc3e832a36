package com.melnelor.dasc.openfeign.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * 测试用的本地服务中心（/mservices/token）及服务提供者（其他路径），监听127.0.0.1的空闲端口
 */
class LocalServiceCenter {
    static final String TOKEN_NAME = "X-Token";

    final List<Headers> tokenRequests = new CopyOnWriteArrayList<>();
    final List<Headers> providerRequests = new CopyOnWriteArrayList<>();
    /** 有效的令牌，清空即令牌全部过期 */
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** 令牌接口应答的状态，以及不为null时替代新令牌的消息体 */
    volatile int tokenStatus = 200;
    volatile String tokenBody;
    /** 令牌接口应答前执行 */
    volatile Runnable beforeTokenAnswer = () -> { };
    final String url;

    LocalServiceCenter() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/mservices/token", exchange -> {
            tokenRequests.add(exchange.getRequestHeaders());
            beforeTokenAnswer.run();
            String token = "token-" + tokenRequests.size();
            tokens.add(token);
            answer(exchange, tokenStatus, tokenBody != null ? tokenBody
                    : "{\"status\":\"success\",\"data\":{\"accessToken\":\"" + token + "\"}}");
        });
        server.createContext("/", exchange -> {
            providerRequests.add(exchange.getRequestHeaders());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean authorized = tokens.contains(exchange.getRequestHeaders().getFirst(TOKEN_NAME));
            answer(exchange, authorized ? 200 : 401, "{\"status\":\"success\",\"data\":{\"text\":\"" + text + "\"}}");
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
