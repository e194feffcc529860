package jes.utils;

/**
 * 字符串工具: 即 commons-lang3 的 StringUtils
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
