package jes.utils.third;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * DES 加解密: 程序内固定密钥, 密文为 Base64 文本
 */
public class DESEncrypter {
	private static final Logger logger = Logger.getLogger(DESEncrypter.class);

	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	/** 固定密钥(8字节) */
	private static final byte[] KEY = "JesOwl#8".getBytes(StandardCharsets.US_ASCII);

	private static SecretKey secretKey() throws GeneralSecurityException {
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(KEY));
	}

	/**
	 * 加密, 不能加密时(如 null)返回 null
	 */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey());
			byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(enc);
		} catch (GeneralSecurityException e) {
			logger.error("encrypt - 加密失败", e);
			return null;
		}
	}

	/**
	 * 解密, 不是本程序加密的密文时返回 null
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] enc = Base64.getDecoder().decode(encrypted.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey());
			return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			logger.warn("decrypt - 不能解密:" + e.getMessage());
			return null;
		}
	}
}
