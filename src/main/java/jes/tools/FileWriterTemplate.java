package jes.tools;

import java.io.OutputStream;

/**
 * 文件内容的写出者: 把内容写到给定的输出流
 */
public interface FileWriterTemplate {

	void write(OutputStream out) throws Exception;
}
