package com.melnelor.dasc.openfeign.client;

import com.melnelor.dasc.configuration.app.access.AccessProperties;

import feign.RequestTemplate;

import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpHeaders;

/**
 * 使用Feign Client特有之处的定制
 * <ol>
 *     <li>获取到全局配置中的鉴权属性参数</li>
 *     <li>添加到服务提供者的一些标头</li>
 *     <li>需要从外部提交的标头</li>
 *     <li>需要从服务提供者的响应重转发到外部的标头</li>
 * </ol>
 *
 * <p>
 *    全局配置中配置的鉴权属性参数（用于调用服务提供者的身份校验）
 *    <ul>
 *        <li>body参数模版：如{authId:supply.authId}，可以用来实现对接口的灵活调用</li>
 *        <li>query参数模版：如{authId:supply.authId}，可以用来实现对接口的灵活调用</li>
 *        <li>标头参数：  <br/>
 *            如： authId: 111 <br/>
 *                 accessCode: 123 <br/>
 *     </ul>
 *
 *    可选的定制化
 *    <ul>
 *        <li>自定义从外部向服务提供者转发的标头名称，默认可以采用全局的定义（建议增加时，报文大小影响）</li>
 *        <li>自定义不向服务提供者转发的标头名称，默认可以采用全局的定义（建议增加消息标头）</li>
 *        <li>增加到服务提供者的标头，默认为无（建议缺少时消息标头）</li>
 *        <li>自定义的从服务提供者返回到外部的标头，默认为无</li>
 *    </ul>
 *
 */
public interface FeignClientCustomizer {

    /**
     * 获取全局配置中的鉴权相关属性
     *
     * @return 鉴权相关属性
     */
    AccessProperties getProps();

    /**
     * 对到服务提供者的接口请求添加特殊的标头，默认不添加
     *
     * @return 添加的标头
     */
    default HttpHeaders getAddedToServiceHeaders() {
        //不添加标头，子类系统可以继承上一个覆写并添加所需的即可
        return new HttpHeaders();
    }


    /**
     * 定制化转发请求时需要转发的标头名称（key、value），默认无（子类可以继承增加所需的即可）<br/>
     *
     */
    default void getPropagateToServiceHeaderNames(List<String> propagateToServiceHeaderNames) {
        //不指定转发的，子类可以继承覆写并增加所需的即可
    }

    /**
     * 定制化排除转发请求时不需要转发的标头（标头名称），默认无（子类可以继承增加所需的即可）<br/>
     *
     * @return 排除的标头名称
     */
    default List<String> getExcludeHeaderNames() {
        //不指定排除的，子类可以继承覆写并增加所需的即可
        return Collections.emptyList();
    }

    /**
     * 定制化java工具包RequestTemplate，这里默认啥也不处理
     *
     * @param template 请求模板
     */
    default void customTemplate(RequestTemplate template) {
        //不对签名参数进行处理
    }

    /**
     * 定制从服务提供者接口的响应报文中转发的标头（key、value），默认无，子类可以继承覆写并追加
     */
    default void getPropagateFromServiceHeaderNames(List<String> propagateFromServiceHeaderNames) {
    }
}
