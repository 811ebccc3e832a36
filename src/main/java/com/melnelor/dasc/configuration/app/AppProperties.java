package com.melnelor.dasc.configuration.app;

import com.melnelor.dasc.configuration.app.access.AccessProperties;

/**
 * 应用系统的配置
 */
public class AppProperties {

    /**
     * 应用系统名称，作为调用方标头cloud_caller的值
     */
    private String name;

    /**
     * 应用系统标识，作为标头X-DSGI-CID的值
     */
    private String identity;

    /**
     * 访问服务中心及服务提供者的鉴权配置，未配置时为null
     */
    private AccessProperties access;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public AccessProperties getAccess() {
        return access;
    }

    public void setAccess(AccessProperties access) {
        this.access = access;
    }
}
