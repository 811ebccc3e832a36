// 替代实现：代替厂商框架 com.melnelor.bdf 中的同名类，仅含本库调用的成员
package com.melnelor.bdf.util.base;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 为null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
