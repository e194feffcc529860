package jes.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

	/** JES 临时目录(以路径分隔符结尾) */
	public static final String TEMP_PATH_NAME = new File(System.getProperty("java.io.tmpdir"), "jes").getPath() + File.separator;

	/**
	 * JES 临时目录, 不存在时创建
	 */
	public static String getJesTempDir() {
		try {
			return Files.createDirectories(Paths.get(TEMP_PATH_NAME)).toString();
		} catch (IOException e) {
			throw new UncheckedIOException("不能创建临时目录:" + TEMP_PATH_NAME, e);
		}
	}

	/**
	 * 目录下的文件(不含子目录)的完整路径, 按文件名排序; 目录不存在时为空列表
	 */
	public static List<String> listFiles(String path) {
		List<String> result = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		String prefix = path.endsWith("/") || path.endsWith("\\") ? path : path + File.separator;
		for (File f : files) {
			if (f.isFile()) {
				result.add(prefix + f.getName());
			}
		}
		return result;
	}

	/**
	 * 复制文件; target 是已有目录时复制到该目录下同名文件, 目标的上级目录不存在时创建
	 */
	public static void copy(String source, String target) {
		File src = new File(source);
		File dest = new File(target);
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		try {
			Files.createDirectories(dest.getAbsoluteFile().getParentFile().toPath());
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("复制文件失败:" + source + " -> " + target, e);
		}
	}
}
