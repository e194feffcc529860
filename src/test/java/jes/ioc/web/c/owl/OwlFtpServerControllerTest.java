package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;
import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * FTP服务器的增、查、改、删(OWL.0102), 密码加密存储
 */
public class OwlFtpServerControllerTest extends WebContextTest {
	private static final String ID1 = "OwlFtpServerCT1";
	private static final String ID2 = "OwlFtpServerCT2";

	@Before
	@After
	public void clean() {
		jdbc.update("delete from owl_ftp_server where FTP_SERVER_ID in (?,?)", ID1, ID2);
	}

	private String add(String id, String pwd) throws Exception {
		return json("addFTPServer.ajax", "f", "OWL.0102.add", "ftpServerId", id, "ftpServerDesc", "测试服务器",
				"hostIp", "127.0.0.1", "hostPort", "21", "ftpType", "ftp", "ftpDir", "/in", "ftpUser", "u1", "ftpPwd", pwd).toString();
	}

	private String storedPwd(String id) {
		return jdbc.queryForObject("select FTP_PWD from owl_ftp_server where FTP_SERVER_ID=?", String.class, id);
	}

	@Test
	public void ftpServerRoundTrip() throws Exception {
		// 新增: 密码加密存储, 可解密还原
		assertEquals("{\"success\":\"此FTP服务保存成功\"}", add(ID1, "pw-1"));
		assertEquals("{\"success\":\"此FTP服务保存成功\"}", add(ID2, "pw-2"));
		String enc = storedPwd(ID1);
		assertNotEquals("pw-1", enc);
		assertEquals("pw-1", DESEncrypter.decrypt(enc));
		// 重复编号
		assertEquals("{\"failure\":\"此FTP服务已经存在\"}", add(ID1, "other"));
		assertEquals("pw-1", DESEncrypter.decrypt(storedPwd(ID1)));

		// 分页列表与全部列表
		JsonNode page = json("listFTPServers.ajax", "f", "OWL.0102.list", "start", "0", "limit", "10000");
		assertEquals(jdbc.queryForObject("select count(*) from owl_ftp_server", Integer.class).intValue(), page.get("total").asInt());
		JsonNode s1 = find(page.get("ftpServers"), "ftpServerId", ID1);
		assertEquals("测试服务器", s1.get("ftpServerDesc").asText());
		assertEquals("21", s1.get("hostPort").asText());
		assertEquals(enc, s1.get("ftpPwd").asText());
		assertNotNull(find(json("getFtpServerData.ajax", "f", "OWL.0102.query"), "ftpServerId", ID2));

		// 修改: 回传原密文时不再加密, 输入新密码时加密
		assertEquals("{\"success\":\"此FTP服务修改成功\"}", json("updateFTPServer.ajax", "f", "OWL.0102.update",
				"ftpServerId", ID1, "ftpServerDesc", "改后", "hostPort", "2121", "ftpPwd", enc).toString());
		assertEquals(enc, storedPwd(ID1));
		assertEquals("改后", jdbc.queryForObject("select FTP_SERVER_DESC from owl_ftp_server where FTP_SERVER_ID=?", String.class, ID1));
		json("updateFTPServer.ajax", "f", "OWL.0102.update", "ftpServerId", ID1, "ftpPwd", "pw-new");
		assertEquals("pw-new", DESEncrypter.decrypt(storedPwd(ID1)));
		assertEquals("2121", jdbc.queryForObject("select HOST_PORT from owl_ftp_server where FTP_SERVER_ID=?", String.class, ID1));
		// 未保存的编号: 回答失败信息
		assertTrue(json("updateFTPServer.ajax", "f", "OWL.0102.update", "ftpServerId", "OwlFtpServerCTx", "ftpPwd", "p").has("failure"));

		// 删除多个
		assertEquals("删除FTP服务信息成功", text("removeFtpServer.ajax", "f", "OWL.0102.romove", "ftpServerIds", ID1 + "," + ID2));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_ftp_server where FTP_SERVER_ID in (?,?)", Integer.class, ID1, ID2).intValue());
	}
}
