// 替代实现：代替厂商框架 com.melnelor.bdf 中的同名类，仅含本库调用的成员
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/**
 * 业务异常，消息由模板及参数按 {@link MessageFormat} 格式化而成
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String pattern, Object... args) {
        super(format(pattern, args));
    }

    public BusinessException(Throwable cause, String pattern, Object... args) {
        super(format(pattern, args), cause);
    }

    /**
     * 无参数时消息原样保留，避免外部文本中的引号和花括号被当作格式
     */
    private static String format(String pattern, Object... args) {
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
