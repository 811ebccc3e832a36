package com.melnelor.dasc.openfeign.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.configuration.app.access.AccessProperties;

import feign.Request;
import feign.Response;
import feign.codec.Decoder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;

class FeignClientAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(FeignClientAutoConfiguration.class));

    private final ApplicationContextRunner enabled = runner.withPropertyValues("dasc.feign.enabled=true");

    @Test
    void startsOnlyWhenEnabledAndResolvesServiceCenterPaths() {
        runner.run(context -> assertThat(context).doesNotHaveBean(FeignClientAutoConfiguration.class));
        enabled.withPropertyValues("dasc.app.access.service-center-internal-url=http://center/",
                "dasc.app.access.providers-path=https://other/providers").run(context -> {
                    AccessProperties props = context.getBean(FeignClientAutoConfiguration.class).getProps();
                    assertEquals("http://center/mservices/token", props.getTokenPath());
                    assertEquals("https://other/providers", props.getProvidersPath());
                });
        enabled.withPropertyValues("dasc.app.access.service-center-internal-url=http://center",
                "dasc.app.access.providers-path=/own/providers").run(context -> assertEquals("http://center/own/providers",
                        context.getBean(FeignClientAutoConfiguration.class).getProps().getProvidersPath()));
        enabled.withPropertyValues("dasc.app.access.service-center-internal-url= ").run(context -> assertThat(context)
                .getFailure().hasStackTraceContaining("serviceCenterInternalUrl为空"));
    }

    @Test
    void tokenErrorsEndInBusinessException() throws Exception {
        LocalServiceCenter center = new LocalServiceCenter();
        enabled.withPropertyValues("dasc.app.access.service-center-internal-url=" + center.url).run(context -> {
            FeignClientAutoConfiguration config = context.getBean(FeignClientAutoConfiguration.class);
            center.tokenStatus = 500;
            assertThat(assertThrows(BusinessException.class, () -> config.retrieveTokenFromTokenService("p")))
                    .hasMessageContaining("[p]").getCause().hasMessageContaining("500");
            center.tokenStatus = 200;
            for (String body : List.of("{\"status\":\"success\"}", "{\"data\":{\"accessToken\":\" \"}}")) {
                center.tokenBody = body;
                assertThrows(BusinessException.class, () -> config.retrieveTokenFromTokenService("p"));
            }
        });
    }

    @Test
    void concurrentRequestsFetchOneToken() throws Exception {
        LocalServiceCenter center = new LocalServiceCenter();
        enabled.withPropertyValues("dasc.app.access.service-center-internal-url=" + center.url).run(context -> {
            FeignClientAutoConfiguration config = context.getBean(FeignClientAutoConfiguration.class);
            FutureTask<String> first = new FutureTask<>(() -> config.getAccessToken("p"));
            FutureTask<String> second = new FutureTask<>(() -> config.getAccessToken("p"));
            Thread secondThread = new Thread(second);
            // 第一个令牌请求等到第二个线程也发出请求或阻塞在锁上才应答
            center.beforeTokenAnswer = () -> {
                long deadline = System.currentTimeMillis() + 5000;
                while (center.tokenRequests.size() < 2 && secondThread.getState() != Thread.State.BLOCKED
                        && System.currentTimeMillis() < deadline) {
                    Thread.onSpinWait();
                }
            };
            new Thread(first).start();
            while (center.tokenRequests.isEmpty()) {
                Thread.onSpinWait();
            }
            secondThread.start();
            assertEquals(first.get(), second.get());
            assertEquals(1, center.tokenRequests.size());
        });
    }

    @Test
    void decoderUnwrapsStatusBodies() {
        enabled.run(context -> {
            Decoder decoder = context.getBean(Decoder.class);
            Type map = Map.class;
            assertEquals(Map.of("a", 1), decoder.decode(response("{\"status\":\"success\",\"data\":{\"a\":1}}", "application/json"), map));
            assertEquals(Map.of("b", 2), decoder.decode(response("{\"b\":2}", "text/plain"), map));
            assertNull(decoder.decode(response("{\"status\":\"success\",\"data\":null}", "application/json"), map));
            assertThrows(BusinessException.class, () -> decoder.decode(response("{\"status\":\" \"}", "application/json"), map));
            assertThat(assertThrows(BusinessException.class, () -> decoder.decode(
                    response("{\"status\":\"fail\",\"message\":\"denied\"}", "application/json"), map)))
                    .hasMessage("接口执行失败：denied");
            Page<?> page = (Page<?>) decoder.decode(response("{\"status\":\"success\",\"data\":{\"content\":[\"x\"],"
                    + "\"number\":0,\"size\":1,\"totalElements\":3}}", "application/json"),
                    new ParameterizedTypeReference<Page<String>>() { }.getType());
            assertEquals(List.of("x"), page.getContent());
            assertEquals(3, page.getTotalElements());
        });
    }

    private static Response response(String body, String contentType) {
        Request request = Request.create(Request.HttpMethod.GET, "http://p/x", Map.of(), null, StandardCharsets.UTF_8, null);
        return Response.builder().status(200).request(request).body(body, StandardCharsets.UTF_8)
                .headers(Map.of("Content-Type", List.of(contentType))).build();
    }
}
