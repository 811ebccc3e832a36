/*
 * Decodes a Feign response by reading the whole body as text. When that text is a JSON object with
 * a "status" field, it requires the status to equal "success" and swaps the body for the "data"
 * value. Otherwise the body is left as it is. The chosen text then goes to SpringDecoder's normal
 * message-converter decoding.
 */
package com.melnelor.dasc.openfeign.client;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.FileUtil;
import com.melnelor.bdf.util.base.JsonUtil;
import com.melnelor.bdf.util.base.StringUtil;

import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;

/**
 * 消息体提取的解码器
 * <p>
 * 响应消息体为json格式的如{status:"success"，data:{}}的情况下，解码消息体中的data值
 *
 */
public class BodyExtractAndCookiePostBackDecoder extends SpringDecoder {
    public BodyExtractAndCookiePostBackDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        //无响应消息体时（如204）返回null
        if (response.body() == null) {
            // Returning null here means a bodiless response decodes to null whatever the target
            // type is.
            return null;
        }

        InputStream inputStream = response.body().asInputStream();
        String originalResult = FileUtil.toString(inputStream);

        String realResult = originalResult;
        //需要提取响应消息体中data属性的值

        if (JsonUtil.isObject(originalResult)) {
            //判断是否符合json object格式，避免fastjson解析时exception
            JSONObject resultJson = JSON.parseObject(originalResult);
            // A missing "status" gives null, so the body is passed through untouched. For example,
            // {"status":"fail","message":"x"} throws with the text "接口执行失败：x".
            String resultStatus = resultJson.getString("status");
            //如果存在status，说明是大数据部门规定的响应消息体
            if (resultStatus != null) {
                if (StringUtil.isBlank(resultStatus)) {
                    throw new BusinessException("接口执行失败：status为空");
                } else {
                    if (!resultStatus.equals("success")) {
                        throw new BusinessException("接口执行失败：" + resultJson.getString("message"));
                    }
                }
                // {"status":"success","data":{"id":1}} yields the JSON text of the data object. A
                // success response without "data" yields null, so decode returns null.
                realResult = resultJson.getString("data");
            }
            //如果不存在status则认为不是大数据部门规定的响应消息体格式
        }

        // The rebuilt body is encoded as UTF-8, and the original status and headers are kept for
        // the converter lookup.
        return realResult == null ? null : super.decode(response.toBuilder().body(realResult, StandardCharsets.UTF_8).build(), type);
    }
}
