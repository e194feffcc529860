package jes.subsystem.s;

import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 站内消息: 存入表 jes_message. JES 首页的消息画面不在本工程中(替身): 用户在该表中按 USER_ID 查看
 */
@Service
public class JesMessageService {
	private static final Logger logger = Logger.getLogger(JesMessageService.class);

	/** 给用户 userId 发送消息, 未指定用户时不发送 */
	public void sendMessage(String userId, String text, String ssId) {
		if (StringUtil.isBlank(userId)) {
			logger.info("未指定接收用户, 消息不发送:" + text);
			return;
		}
		JdbcSupportDAO.getJdbcTemplate().update(
				"insert into jes_message (SS_ID, USER_ID, MSG_TEXT, SEND_TIME, READ_FLAG) values (?,?,?,?,'N')",
				ssId, userId.trim(), StringUtil.safeCut(text, 2000), DateUtil.getNowTime());
	}
}
