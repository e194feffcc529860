package jes.tools;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS 工具(commons-net, 显式 AUTH TLS): 控制与数据连接均加密; 服务器证书须为 JVM 信任库(cacerts 或 -Djavax.net.ssl.trustStore)
 * 所信任, 且与主机名相符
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
		FTPSClient client = new FTPSClient(false);
		// 不用只检查有效期的默认信任管理器, 用 JVM 的信任库; 并校验主机名
		client.setTrustManager(null);
		client.setEndpointCheckingEnabled(true);
		return client;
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
