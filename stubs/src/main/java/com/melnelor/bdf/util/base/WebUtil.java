// 替代实现：代替厂商框架 com.melnelor.bdf 中的同名类，仅含本库调用的成员
package com.melnelor.bdf.util.base;

/**
 * web工具
 */
public class WebUtil {

    /**
     * 拼接基础地址与路径，两者之间恰有一个/
     */
    public static String concatUrl(String base, String path) {
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
