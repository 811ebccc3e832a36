package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 基于Apache HttpClient的http请求工具
 */
public class HttpClientUtil {

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    /**
     * 携带标头发送GET请求
     *
     * @param url     请求地址
     * @param headers 请求标头
     * @return 响应，需调用{@link #getResult(CloseableHttpResponse)}读取并关闭
     */
    public static CloseableHttpResponse get(String url, Map<String, String> headers) throws IOException {
        HttpGet get = new HttpGet(url);
        headers.forEach(get::addHeader);
        return HTTP_CLIENT.execute(get);
    }

    /**
     * 以UTF-8读取响应消息体并关闭响应
     *
     * @param response 响应
     * @return 响应消息体文本
     */
    public static String getResult(CloseableHttpResponse response) throws IOException {
        try (response) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
