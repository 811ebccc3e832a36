// 替代实现：代替厂商框架 com.melnelor.bdf 中的同名类，仅含本库调用的成员
package com.melnelor.bdf.util.base;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件及流工具
 */
public class FileUtil {

    /**
     * 读取整个流为UTF-8文本
     */
    public static String toString(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
