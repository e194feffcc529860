package jes.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流工具
 */
public class IOUtil {

	/**
	 * 把输入流全部复制到输出流(不关闭流), 返回字节数
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
