package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 文件路径的增、查、改、删(OWL.0109)
 */
public class OwlFilePathControllerTest extends WebContextTest {
	private static final String ID1 = "OwlFilePathCT1";
	private static final String ID2 = "OwlFilePathCT2";

	@Before
	@After
	public void clean() {
		jdbc.update("delete from owl_file_path where FILE_PATH_ID in (?,?)", ID1, ID2);
	}

	private String add(String id, String path) throws Exception {
		return json("addFilePath.ajax", "f", "OWL.0109.add", "filePathId", id, "realFilePath", path, "filePathDesc", "接收目录").toString();
	}

	@Test
	public void filePathRoundTrip() throws Exception {
		assertEquals("{\"success\":\"文件路径保存成功\"}", add(ID1, "/data/in/${date1}"));
		assertEquals("{\"success\":\"文件路径保存成功\"}", add(ID2, "/data/out"));
		// 重复编号
		assertEquals("{\"failure\":\"此文件路径已经存在\"}", add(ID1, "/other"));

		// 分页列表
		JsonNode page = json("getFilePathList.ajax", "f", "OWL.0109", "start", "0", "limit", "10000");
		assertEquals(jdbc.queryForObject("select count(*) from owl_file_path", Integer.class).intValue(), page.get("FilePathCount").asInt());
		JsonNode p1 = find(page.get("FilePathList"), "filePathId", ID1);
		assertEquals("/data/in/${date1}", p1.get("realFilePath").asText());
		assertEquals("接收目录", p1.get("filePathDesc").asText());

		// 修改, 不存在的编号修改失败
		assertEquals("{\"success\":\"文件路径修改成功\"}", json("updateFilePath.ajax", "f", "OWL.0109.update",
				"filePathId", ID1, "realFilePath", "/data/in2").toString());
		assertEquals("/data/in2", jdbc.queryForObject("select REAL_FILE_PATH from owl_file_path where FILE_PATH_ID=?", String.class, ID1));
		assertEquals("{\"failure\":\"文件路径修改失败\"}", json("updateFilePath.ajax", "f", "OWL.0109.update",
				"filePathId", "OwlFilePathCTx", "realFilePath", "/x").toString());

		// 删除多个
		assertEquals("删除成功", text("removeFilePath.ajax", "f", "OWL.0109.romove", "filePathId", ID1 + "," + ID2));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_file_path where FILE_PATH_ID in (?,?)", Integer.class, ID1, ID2).intValue());
	}
}
