package com.melnelor.dasc.example;

import com.melnelor.dasc.openfeign.client.SyncToAsyncHelper;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：GET /echo?text=... 经由服务提供者demo-provider回显
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

    /**
     * 服务提供者demo-provider的客户端
     */
    @FeignClient(name = "demo-provider")
    public interface DemoProviderClient {
        @PostMapping(value = "/echo", consumes = MediaType.TEXT_PLAIN_VALUE)
        Map<String, Object> echo(@RequestBody String text);
    }

    private final DemoProviderClient client;
    private final SyncToAsyncHelper helper;

    public ExampleApplication(DemoProviderClient client, SyncToAsyncHelper helper) {
        this.client = client;
        this.helper = helper;
    }

    @GetMapping("/echo")
    public Map<String, Object> echo(@RequestParam String text) {
        return helper.call(() -> client.echo(text));
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
