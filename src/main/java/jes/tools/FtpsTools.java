package jes.tools;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS 工具(commons-net, 显式 AUTH TLS): 控制与数据连接均加密; 服务器证书只检查有效期(FTPSClient 的默认), 不校验签发者和主机名
 */
public class FtpsTools extends FtpTools {

	/** 数据连接模式: 被动(PASV)或主动(PORT) */
	public enum FtpSMode {
		PASV_ON, PASV_OFF
	}

	/**
	 * @param host
	 *            主机
	 * @param port
	 *            端口
	 * @param user
	 *            用户
	 * @param password
	 *            密码(明文)
	 * @param mode
	 *            数据连接模式
	 * @param connectTimes
	 *            连接尝试次数(至少1次)
	 * @param encoding
	 *            控制连接(文件名)的编码
	 */
	public FtpsTools(String host, int port, String user, String password, FtpSMode mode, int connectTimes, String encoding) {
		super(host, port, user, password, mode == FtpSMode.PASV_ON, connectTimes, encoding);
	}

	@Override
	protected FTPClient createClient() {
		return new FTPSClient(false);
	}

	@Override
	protected FTPClient connect() throws IOException {
		FTPSClient client = (FTPSClient) super.connect();
		try {
			// 数据连接也加密
			client.execPBSZ(0);
			client.execPROT("P");
		} catch (IOException e) {
			client.disconnect();
			throw e;
		}
		return client;
	}
}
