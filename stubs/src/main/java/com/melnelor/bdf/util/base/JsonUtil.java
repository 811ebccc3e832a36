// 替代实现：代替厂商框架 com.melnelor.bdf 中的同名类，仅含本库调用的成员
package com.melnelor.bdf.util.base;

import com.alibaba.fastjson2.JSON;

/**
 * json工具
 */
public class JsonUtil {

    /**
     * 文本是否为json object
     */
    public static boolean isObject(String text) {
        return JSON.isValidObject(text);
    }
}
