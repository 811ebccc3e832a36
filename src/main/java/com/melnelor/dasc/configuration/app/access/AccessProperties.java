package com.melnelor.dasc.configuration.app.access;

import java.util.ArrayList;
import java.util.List;

/**
 * 访问服务中心及服务提供者的鉴权配置
 */
public class AccessProperties {

    /**
     * 服务中心接口内部url
     */
    private String serviceCenterInternalUrl;

    /**
     * 获取访问令牌的接口地址，相对路径拼接在服务中心内部url之后
     */
    private String tokenPath;

    /**
     * 获取服务提供者基础地址的接口地址，相对路径拼接在服务中心内部url之后
     */
    private String providersPath;

    /**
     * 应用系统在服务中心的鉴权id，作为标头X-DSVC-AID的值
     */
    private String authId;

    /**
     * 应用系统在服务中心的鉴权码，作为标头X-DSVC-ACODE的值
     */
    private String authCode;

    /**
     * 向服务提供者携带令牌的标头名称
     */
    private String tokenName;

    /**
     * 是否从原始请求转发额外的标头
     */
    private Boolean enableHeaderPropagation = false;

    /**
     * 不向服务提供者转发的标头名称
     */
    private List<String> excludeToProviderHeaderNames = new ArrayList<>();

    public String getServiceCenterInternalUrl() {
        return serviceCenterInternalUrl;
    }

    public void setServiceCenterInternalUrl(String serviceCenterInternalUrl) {
        this.serviceCenterInternalUrl = serviceCenterInternalUrl;
    }

    public String getTokenPath() {
        return tokenPath;
    }

    public void setTokenPath(String tokenPath) {
        this.tokenPath = tokenPath;
    }

    public String getProvidersPath() {
        return providersPath;
    }

    public void setProvidersPath(String providersPath) {
        this.providersPath = providersPath;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public Boolean getEnableHeaderPropagation() {
        return enableHeaderPropagation;
    }

    public void setEnableHeaderPropagation(Boolean enableHeaderPropagation) {
        this.enableHeaderPropagation = enableHeaderPropagation;
    }

    public List<String> getExcludeToProviderHeaderNames() {
        return excludeToProviderHeaderNames;
    }

    public void setExcludeToProviderHeaderNames(List<String> excludeToProviderHeaderNames) {
        this.excludeToProviderHeaderNames = excludeToProviderHeaderNames;
    }
}
