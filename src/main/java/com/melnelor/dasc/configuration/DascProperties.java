package com.melnelor.dasc.configuration;

import com.melnelor.dasc.configuration.app.AppProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * dasc 全局配置
 */
@ConfigurationProperties(prefix = "dasc")
public class DascProperties {

    /**
     * 应用系统的配置
     */
    private AppProperties app = new AppProperties();

    public AppProperties getApp() {
        return app;
    }

    public void setApp(AppProperties app) {
        this.app = app;
    }
}
