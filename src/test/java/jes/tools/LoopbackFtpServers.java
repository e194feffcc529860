package jes.tools;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jes.utils.third.DESEncrypter;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.rules.ExternalResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * 测试用的本机 FTP / FTPS(显式TLS, 自签名证书) / SFTP 服务器, 只监听 127.0.0.1 的空闲端口, 根目录都是临时目录 home;
 * 作为 @ClassRule 时类结束后停止
 */
public class LoopbackFtpServers extends ExternalResource {
	public static final String USER = "owl";
	public static final String PWD = "owl#Pwd1";
	public final File home = new File(System.getProperty("java.io.tmpdir"), "owl-ftp-" + System.nanoTime());
	private final List<FtpServer> ftpServers = new ArrayList<>();
	private final List<SshServer> sshServers = new ArrayList<>();

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** 启动 FTP(ssl 时为 FTPS), 返回端口 */
	public int ftp(boolean ssl) throws Exception {
		home.mkdirs();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(freePort());
		if (ssl) {
			// 自签名证书由 JDK 的 keytool 生成
			File ks = File.createTempFile("owl-ftps", ".jks");
			ks.delete();
			ks.deleteOnExit();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "owl", "-keyalg", "RSA",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secret",
					"-keypass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool 失败");
			// 客户端信任这张证书
			System.setProperty("javax.net.ssl.trustStore", ks.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			SslConfigurationFactory ssf = new SslConfigurationFactory();
			ssf.setKeystoreFile(ks);
			ssf.setKeystorePassword("secret");
			lf.setSslConfiguration(ssf.createSslConfiguration());
		}
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = umf.createUserManager();
		BaseUser u = new BaseUser();
		u.setName(USER);
		u.setPassword(PWD);
		u.setHomeDirectory(home.getAbsolutePath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		um.save(u);
		FtpServerFactory sf = new FtpServerFactory();
		sf.addListener("default", lf.createListener());
		sf.setUserManager(um);
		FtpServer server = sf.createServer();
		server.start();
		ftpServers.add(server);
		return lf.getPort();
	}

	/** 启动 SFTP, 返回端口 */
	public int sftp() throws Exception {
		home.mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(freePort());
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, pwd, session) -> USER.equals(user) && PWD.equals(pwd));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.getAbsoluteFile().toPath()));
		sshd.start();
		sshServers.add(sshd);
		// 客户端的 known_hosts 登记主机密钥
		File kh = new File(home, "known_hosts");
		Files.write(kh.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.setProperty("jes.sftp.knownHosts", kh.getPath());
		return sshd.getPort();
	}

	@Override
	protected void after() {
		for (FtpServer s : ftpServers)
			s.stop();
		for (SshServer s : sshServers)
			s.close(true);
		FileSystemUtils.deleteRecursively(home);
	}

	/** 登记 owl_ftp_server, 密码加密保存 */
	public static void register(JdbcTemplate jdbc, String id, String type, int port, String dir) {
		jdbc.update("delete from owl_ftp_server where FTP_SERVER_ID=?", id);
		jdbc.update("insert into owl_ftp_server values (?,?,'127.0.0.1',?,?,?,?,?)", id, type, String.valueOf(port), type, dir, USER, DESEncrypter.encrypt(PWD));
	}
}
