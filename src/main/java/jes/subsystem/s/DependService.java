package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.entity.DependInfo;
import jes.subsystem.dao.DependInfoMapper;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * 业务依赖检查: 业务项的每条依赖都用其依赖类型的检查SQL(依赖编号, 数据日期)查到记录才算满足
 */
@Service
public class DependService {
	private static final Logger logger = Logger.getLogger(DependService.class);

	@Autowired
	private DependInfoMapper dependInfoMapper;

	/**
	 * 检查业务项的全部依赖是否满足
	 * @param busId 业务编号(如任务编号)
	 * @param dataDate 数据日期
	 * @param ssId 子系统
	 * @param busType 业务类型(如 TASK)
	 * @return 全部满足(或没有依赖)时为 true
	 */
	public boolean checkDepend(String busId, String dataDate, String ssId, String busType) {
		List<DependInfo> depends = dependInfoMapper.selectBy3Key(ssId, busId, busType);
		for (DependInfo depend : depends) {
			String checkSql = dependInfoMapper.selectCheckSql(depend.getDependType());
			if (StringUtil.isBlank(checkSql)) {
				logger.warn("依赖类型[" + depend.getDependType() + "]没有检查SQL, 依赖不满足: busId=" + busId + ", dependId=" + depend.getDependId());
				return false;
			}
			try {
				List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(checkSql, depend.getDependId(), dataDate);
				if (rows.isEmpty()) {
					logger.debug("依赖不满足: busId=" + busId + ", dependType=" + depend.getDependType() + ", dependId=" + depend.getDependId() + ", dataDate=" + dataDate);
					return false;
				}
			} catch (Exception e) {
				logger.error("依赖检查SQL执行失败: dependType=" + depend.getDependType() + ", dependId=" + depend.getDependId(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行依赖类型的列表SQL, 供页面选择依赖编号
	 * @return 每行: flagId 为第一列, flagName 为第二列(只有一列时同 flagId)
	 */
	public List<Map<String, Object>> getFlagIdList(String sql) {
		return JdbcSupportDAO.getJdbcTemplate().query(sql, new RowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("flagId", rs.getObject(1));
				row.put("flagName", rs.getMetaData().getColumnCount() > 1 ? rs.getObject(2) : rs.getObject(1));
				return row;
			}
		});
	}
}
