package jes.subsystem.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import jes.tools.FileWriterTemplate;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 异步文件下载: 后台生成文件到下载目录(设置 jes.download.dir). JES 首页的下载画面不在本工程中(替身): 用户到该目录取用
 */
@Service
public class AsynFileService4Download {
	private static final Logger logger = Logger.getLogger(AsynFileService4Download.class);

	@Autowired
	private AsynRunner asynRunner;

	@Value("${jes.download.dir:${java.io.tmpdir}/jes/download}")
	private String downloadDir;

	/**
	 * 后台把 template 的输出写到下载目录的文件 fileName
	 * @param refType 文件类别
	 * @param refTable 文件说明
	 * @param createdBy 生成者
	 */
	public void excute(final FileWriterTemplate template, final String refType, final String refTable,
			final String createdBy, String fileName) {
		final File file = new File(downloadDir, new File(fileName).getName());
		asynRunner.runOwl(new Runnable() {
			@Override
			public void run() {
				try {
					Files.createDirectories(file.getParentFile().toPath());
					try (OutputStream out = new FileOutputStream(file)) {
						template.write(out);
					}
					logger.info("下载文件已生成:" + file + " [" + refType + "][" + refTable + "] 生成者:" + createdBy);
				} catch (Exception e) {
					logger.error("生成下载文件失败:" + file + " [" + refType + "][" + refTable + "]", e);
					if (file.exists() && !file.delete()) {
						logger.warn("无法删除未生成完的文件:" + file);
					}
				}
			}
		}, "JES-DOWNLOAD [" + file.getName() + "]");
	}
}
