package com.melnelor.dasc.openfeign.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 经由按服务提供者名称寻址的Feign客户端调用本地服务中心及服务提供者
 */
@SpringBootTest(classes = FeignClientCallTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class FeignClientCallTest {

    static final LocalServiceCenter center = start();

    @Autowired
    ProviderClient client;

    @Autowired
    DirectProviderClient direct;

    @Autowired
    SyncToAsyncHelper helper;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("dasc.feign.enabled", () -> "true");
        registry.add("dasc.app.name", () -> "caller-app");
        registry.add("dasc.app.identity", () -> "caller-id");
        registry.add("dasc.app.access.service-center-internal-url", () -> center.url);
        registry.add("dasc.app.access.auth-id", () -> "aid");
        registry.add("dasc.app.access.auth-code", () -> "acode");
        registry.add("dasc.app.access.token-name", () -> LocalServiceCenter.TOKEN_NAME);
        registry.add("dasc.app.access.exclude-to-provider-header-names", () -> "X-Secret");
        registry.add("spring.cloud.discovery.client.simple.instances.provider[0].uri", () -> center.url);
        registry.add("direct.url", () -> center.url);
    }

    @Test
    void callCarriesTokenAndCallerHeadersAndReusesToken() {
        assertEquals("hello", client.echo("s", "hello").get("text"));
        int tokenRequests = center.tokenRequests.size();
        assertEquals("again", client.echo("s", "again").get("text"));
        assertEquals(tokenRequests, center.tokenRequests.size());

        Headers tokenRequest = center.tokenRequests.get(tokenRequests - 1);
        assertEquals("aid", tokenRequest.getFirst("X-DSVC-AID"));
        assertEquals("acode", tokenRequest.getFirst("X-DSVC-ACODE"));
        assertEquals("provider", tokenRequest.getFirst("X-DSVC-PNAME"));
        Headers sent = center.providerRequests.get(center.providerRequests.size() - 1);
        assertTrue(center.tokens.contains(sent.getFirst(LocalServiceCenter.TOKEN_NAME)));
        assertEquals("caller-app", sent.getFirst("cloud_caller"));
        assertEquals("caller-id", sent.getFirst("X-DSGI-CID"));
        assertEquals("XMLHttpRequest", sent.getFirst("X-Requested-With"));
        assertNull(sent.getFirst("X-Secret"));
    }

    @Test
    void unauthorizedDropsTokenAndRetriesWithFreshOne() {
        direct.echo("s", "first");
        client.echo("s", "first");
        int tokenRequests = center.tokenRequests.size();
        center.tokens.clear();
        // 按url寻址的客户端：令牌按客户端名称缓存，而非地址中的主机
        assertEquals("second", direct.echo("s", "second").get("text"));
        assertEquals("second", client.echo("s", "second").get("text"));
        assertEquals(tokenRequests + 2, center.tokenRequests.size());
    }

    @Test
    void syncToAsyncHelperRunsTasks() throws InterruptedException {
        assertEquals("async", helper.call(() -> client.echo("s", "async")).get("text"));
        assertThat(assertThrows(BusinessException.class, () -> helper.call(() -> {
            throw new IllegalStateException("boom");
        }))).hasMessageContaining("boom");
        CountDownLatch ran = new CountDownLatch(1);
        helper.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private static LocalServiceCenter start() {
        try {
            return new LocalServiceCenter();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {ProviderClient.class, DirectProviderClient.class})
    static class Application {
    }

    @FeignClient(name = "provider")
    interface ProviderClient {
        @PostMapping("/echo")
        Map<String, Object> echo(@RequestHeader("X-Secret") String secret, @RequestBody String text);
    }

    @FeignClient(name = "direct-provider", url = "${direct.url}")
    interface DirectProviderClient {
        @PostMapping("/echo")
        Map<String, Object> echo(@RequestHeader("X-Secret") String secret, @RequestBody String text);
    }
}
