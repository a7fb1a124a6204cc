package com.fennozo.ematchbiz.util;

/**
 * 下载工具（UpdateService只声明了该类型的字段，下载逻辑在UpdateService.downloadUpdateFile中）
 */
public class DownUtil {
}
