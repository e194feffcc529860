package jes.utils;

import jes.utils.third.DESEncrypter;

import org.apache.log4j.Logger;

/**
 * 通用加解密: 数据源密码等以 DESEncrypter 加密保存
 */
public class EncryptUtil {
	private static final Logger logger = Logger.getLogger(EncryptUtil.class);

	/**
	 * 解密; 不是密文(如未加密保存的明文密码)时原样返回
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		String plain = DESEncrypter.decrypt(text);
		if (plain == null) {
			logger.info("decrypt - 不是密文, 按明文使用");
			return text;
		}
		return plain;
	}
}
