/*
 * Spring configuration that is active only when dasc.feign.enabled is "true" and supplies the
 * Feign beans. The interceptor attaches an access token fetched from the service center and cached
 * per Feign client name. On a 401, the error decoder evicts that cached token and returns a
 * RetryableException, so the retryer re-sends the request and the interceptor fetches a fresh
 * token. Responses go through a Jackson-only BodyExtractAndCookiePostBackDecoder. setDascProps
 * runs at injection and rewrites the token and providers paths in the shared AccessProperties into
 * absolute URLs, which later token fetches read.
 */
package com.melnelor.dasc.openfeign.client;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.base.WebUtil;
import com.melnelor.dasc.configuration.DascProperties;
import com.melnelor.dasc.configuration.app.AppProperties;
import com.melnelor.dasc.configuration.app.access.AccessProperties;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.HttpClientUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.RetryableException;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.support.PageJacksonModule;
import org.springframework.cloud.openfeign.support.SortJacksonModule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * 提供feign客户端相关定制
 *
 */
@Configuration
@ConditionalOnProperty(name = "dasc.feign.enabled", havingValue = "true")
@EnableConfigurationProperties(DascProperties.class)
public class FeignClientAutoConfiguration implements FeignClientCustomizer{
    public static final String HEADER_NAME_CALLER = "cloud_caller";

    public static final String HEADER_NAME_COOKIE_COOKIE_NAME = "cookie";
    //登录凭证的name
    public static final String COOKIE_NAME_SESSIONID = "SESSION";

    private static final String SCHEME_HTTP = "http";
    /**
     * 默认应用系统获取访问服务的令牌接口
     * <p>
     * 接口需要接收如下request header：</br>
     * X-DSVC-AID required</br>
     * X-DSVC-ACODE required</br>
     * X-DSVC-PNAME required</br>
     *
     * <p>
     * 并且接口的响应消息包含data属性，对应的值accessToken字段即是访问令牌
     *
     */
    private static final String DEFAULT_PATH_TOKEN = "/mservices/token";
    /**
     * 默认的获取各IT系统中在服务中心登记的api基础地址的接口
     * <p>
     * 接口需要接收如下request header：</br>
     * X-DSVC-AID</br>
     * X-DSVC-ACODE
     * param providerName 接口的query参数，用于标识提供服务的服务名称
     * param targetApiBasePathProperty 接口的query参数，用于标识提供服务的服务中登记的接口基础地址属性名
     *
     * <p>
     * 并且接口的响应消息包含data属性，data属性是基础地址字符串（除了标头和参数，基础地址包含了接口其他路径，始终以/为前缀）
     *
     */
    private static final String DEFAULT_PATH_PROVIDERS = "/mservices/providers";
    /**
     * 默认的获取各IT系统中公钥的接口
     * <p>
     * 接口需要接收如下request header：</br>
     * X-DSVC-AID</br>
     * X-DSVC-ACODE
     *
     * <p>
     * 并且接口的响应消息包含data属性，data是公钥字符串
     *
     */
    private static final String DEFAULT_PATH_KEY = "/mservices/key";

    /**
     * 转发请求/响应时，需要排除不转发的消息标头
     */
    private static List<String> excludeHeaderNames = Arrays.asList("cache-control", "origin", "upgrade-insecure-requests", "referer", "accept", "accept-language", "connection");

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Built lazily on first use from appName and appIdentity, then reused for every request.
     */
    private HttpHeaders addedHeaders;
    private String appName;
    private String appIdentity;
    private AccessProperties props;

    /**
     * Keyed by Feign client name. Entries are added by getAccessToken and removed only by the
     * error decoder on a 401, so a token otherwise stays cached for the life of this bean.
     */
    private Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /**
     * Each call first requires serviceCenterInternalUrl to be non-blank, then checks only that url
     * parses as a URI, so relative paths pass too. The url is returned unchanged so callers can
     * validate and store it in one step.
     */
    private String validateUrl(String url, String key) {
        if (StringUtil.isBlank(props.getServiceCenterInternalUrl())) {
            throw new BusinessException("{0}为空", key);
        }
        try {
            new URI(url);
            return url;
        } catch (URISyntaxException e) {
            throw new BusinessException("{0}不正确：{1}", key, url);
        }
    }

    /**
     * When the access section is null, props stays null and no paths are resolved.
     */
    @Autowired
    public void setDascProps(DascProperties dascProps) {
        AppProperties appProps = dascProps.getApp();
        this.appName = appProps.getName();
        this.appIdentity = appProps.getIdentity();
        props = appProps.getAccess();
        if (props != null) {

            //serviceCenterInternalUrl属性：服务中心接口内部url
            validateUrl(props.getServiceCenterInternalUrl(), "serviceCenterInternalUrl");

            //tokenPath属性：获取访问令牌的接口地址
            String url = props.getTokenPath();
            // A blank tokenPath falls back to "/mservices/token".
            if (StringUtil.isBlank(url)) {
                url = DEFAULT_PATH_TOKEN;
            }

            // A relative path such as "/mservices/token" is joined onto serviceCenterInternalUrl
            // by WebUtil.concatUrl.
            if (!url.toLowerCase().startsWith(SCHEME_HTTP)) {
                //增补服务中心接口的基础地址，采用服务中心内部地址
                url = WebUtil.concatUrl(props.getServiceCenterInternalUrl(), url);
            }
            //校验并替换
            props.setTokenPath(validateUrl(url, "tokenPath"));

            //providerPath属性：获取服务提供商的服务基础地址
            url = props.getProvidersPath();
            // The same blank-default and relative-path resolution applies to providersPath, with
            // "/mservices/providers" as the default.
            if (StringUtil.isBlank(url)) {
                url = DEFAULT_PATH_PROVIDERS;
            }

            if (!url.toLowerCase().startsWith(SCHEME_HTTP)) {
                url = WebUtil.concatUrl(props.getServiceCenterInternalUrl(), url);
            }
            //校验并替换
            props.setProvidersPath(validateUrl(url, "providersPath"));
        }
    }

    @Override
    public AccessProperties getProps() {
        return props;
    }

    @Override
    public HttpHeaders getAddedToServiceHeaders() {

        // Later changes to appName or appIdentity are not reflected once the headers exist.
        if (addedHeaders == null) {
            addedHeaders = new HttpHeaders();
            addedHeaders.add(HEADER_NAME_CALLER, appName);
            addedHeaders.add("X-DSGI-CID", appIdentity);
            addedHeaders.add("X-Requested-With", "XMLHttpRequest");
        }
        return addedHeaders;
    }

    @Override
    public List<String> getExcludeHeaderNames() {
        // These are the header names the interceptor strips from every outgoing request.
        return getProps().getExcludeToProviderHeaderNames();
    }


    /**
     * 向服务中心获取要访问的服务提供者的访问令牌
     *
     * @param providerName 服务提供者名称
     * @return accessToken
     */
    public String retrieveTokenFromTokenService(String providerName) {
        //获取相应的令牌
        String url = getProps().getTokenPath();

        // The service center identifies the caller by auth id and code, and identifies the target
        // service by X-DSVC-PNAME.
        Map<String, String> headers = new HashMap<>(2);
        headers.put("X-DSVC-AID", getProps().getAuthId());
        headers.put("X-DSVC-ACODE", getProps().getAuthCode());
        headers.put("X-DSVC-PNAME", providerName);
        try {
            log.debug("从服务中心获取访问服务[{}]的令牌：{}", providerName, url);
            CloseableHttpResponse response = HttpClientUtil.get(url, headers);
            int status = response.getStatusLine().getStatusCode();
            String result = HttpClientUtil.getResult(response);
            // Any status other than 200 fails, with the status and the raw body in the message.
            if (status != HttpStatus.OK.value()) {
                throw new BusinessException("获取访问服务[{0}]的令牌失败：{1} {2}", providerName, status, result);
            }
            JSONObject tokenResult = JSON.parseObject(result);
            JSONObject data = tokenResult.getJSONObject("data");
            if (data == null) {
                throw new BusinessException("获取访问服务[{0}]的令牌请求的结果不正确：{1}", providerName, result);
            }

            String accessToken = data.getString("accessToken");
            if (StringUtil.isBlank(accessToken)) {
                throw new BusinessException("获取访问服务[{0}]的令牌请求的结果中缺少访问令牌或访问令牌为空", providerName);
            }

            log.debug("获取访问服务[{}]的令牌成功", providerName);

            return accessToken;
        } catch (Exception e) {
            throw new BusinessException(e, "获取访问服务[{0}]的令牌请求失败", providerName);
        }
    }

    /**
     * Double-checked lookup. The first read needs no lock. On a miss, the lock on this config is
     * taken and the map is checked again, so concurrent first calls for one provider fetch a token
     * once. Fetches for different providers also wait on the same lock. A failed fetch throws and
     * stores nothing, so the next call tries again.
     */
    public String getAccessToken(String providerName) {
        String accessToken = accessTokens.get(providerName);

        if (accessToken == null) {
            //双重校验锁
            synchronized (this) {
                accessToken = accessTokens.get(providerName);
                if (accessToken == null) {
                    accessToken = retrieveTokenFromTokenService(providerName);
                    accessTokens.put(providerName, accessToken);
                }
            }
        }
        return accessToken;
    }


    /**
     * 向外发送请求时，从原始请求中转发额外信息，默认不做处理
     *
     * @param requestTemplate 请求模板
     */
    public void propagateHeadersFromRequest(RequestTemplate requestTemplate) {
    }

    /**
     * 业务接口执行前的钩子
     * <p>
     * 如果接口有鉴权要求，需要增加获取的令牌参数以及其他鉴权参数等
     * <p>
     * 接口执行的日志也可以从这里扩展
     */
    @Bean
    public RequestInterceptor requestHeaderPropagationInterceptor() {
        return requestTemplate -> {
            // The Feign client name is the cache key, the same one the error decoder evicts.
            String providerName = requestTemplate.feignTarget().name();
            String accessToken = getAccessToken(providerName);
            AccessProperties props = getProps();
            // The steps run in a fixed order. Optional propagation comes first, then excluded
            // headers are stripped, then the fixed headers are added, and the token goes last, so
            // exclusions cannot remove the added headers or the token.
            if (props.getEnableHeaderPropagation()) {
                //转发额外的标头
                propagateHeadersFromRequest(requestTemplate);
            }
            //排除的标头
            getExcludeHeaderNames().forEach(requestTemplate::removeHeader);
            //添加的标头
            getAddedToServiceHeaders().forEach(requestTemplate::header);
            //统一加上令牌参数
            requestTemplate.removeHeader(props.getTokenName());
            // Removing the token header first leaves exactly one value, even when the template
            // already carries an old token, for instance when it is re-sent after a 401.
            requestTemplate.header(props.getTokenName(), accessToken);
        };
    }


    /**
     * 业务接口执行失败的重试器
     */
    @Bean
    public Retryer retryer() {
        // Feign's default retryer allows 5 attempts, waiting 100 ms and backing off to at most 1
        // s. It retries only RetryableExceptions, such as those from the 401 branch below.
        return new Retryer.Default();
    }


    /**
     * 定制业务异常的校验
     */
    @Bean
    public ErrorDecoder errorDecoder() {
        return (methodKey, response) -> {
            // The cached token is evicted, and a RetryableException with no retry-after date is
            // returned, so the retryer uses its own backoff. The interceptor then fetches a new
            // token on the next attempt.
            if (response.status() == HttpStatus.UNAUTHORIZED.value()) {
                log.info("未携带令牌或访问令牌已过期或访问令牌非法");
                //令牌过期，移除缓存的令牌以便重新获取（令牌按Feign客户端名称缓存）
                accessTokens.remove(response.request().requestTemplate().feignTarget().name());
                return new RetryableException(response.status(), "从服务中心处获取访问令牌失败，请联系管理员",
                        response.request().httpMethod(), null, response.request());
            } else {
                //针对其他http错误的展示
                return new ErrorDecoder.Default().decode(methodKey, response);
            }
        };
    }

    /**
     * 定制化response的解码方式<br/>
     */
    @Bean
    public Decoder decoder(PageJacksonModule pageJacksonModule, SortJacksonModule sortJacksonModule) {
        //统一使用jackson来解码响应值
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // text/html and text/plain are added to Jackson's JSON types, so providers that label JSON
        // bodies with those content types are still parsed.
        List<MediaType> originalMediaTypes = converter.getSupportedMediaTypes();
        List<MediaType> mediaTypes = new ArrayList<>(originalMediaTypes.size() + 3);
        mediaTypes.addAll(originalMediaTypes);
        mediaTypes.add(MediaType.TEXT_HTML);
        mediaTypes.add(MediaType.TEXT_PLAIN);
        converter.setSupportedMediaTypes(mediaTypes);
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        // 设置转化时的特性
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Register the extension module(s)
        objectMapper.registerModule(pageJacksonModule);
        // These modules let Spring Data Page and Sort results from providers be deserialized.
        objectMapper.registerModule(sortJacksonModule);

        // 使用Spring的jackson消息转换器
        converter.setObjectMapper(objectMapper);

        // The factory hands the decoder only this one Jackson converter, so the messageConverters
        // bean below is not used for decoding.
        final ObjectFactory<HttpMessageConverters> objectFactory = new ObjectFactory<HttpMessageConverters>() {
            @Override
            public HttpMessageConverters getObject() throws BeansException {
                return new HttpMessageConverters(converter);
            }
        };
        return new BodyExtractAndCookiePostBackDecoder(objectFactory);
    }


    /**
     * provider 返回的 Page 进行转换
     */
    @Bean
    @ConditionalOnMissingBean(PageJacksonModule.class)
    public PageJacksonModule pageJacksonModule() {
        // Created only when no other PageJacksonModule bean exists. The same rule applies to the
        // SortJacksonModule below.
        return new PageJacksonModule();
    }

    /**
     * provider 返回的 sort 进行转换
     */
    @Bean
    @ConditionalOnMissingBean(SortJacksonModule.class)
    public SortJacksonModule sortJacksonModule() {
        return new SortJacksonModule();
    }

    @Bean
    @ConditionalOnMissingBean
    public HttpMessageConverters messageConverters(ObjectProvider<HttpMessageConverter<?>> converters) {
        // Gathers every HttpMessageConverter bean in their declared order, unless another
        // HttpMessageConverters bean is already defined.
        return new HttpMessageConverters(converters.orderedStream().collect(Collectors.toList()));
    }

}
