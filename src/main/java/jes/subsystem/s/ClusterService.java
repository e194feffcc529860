package jes.subsystem.s;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.pub.runtime.Djob;
import jes.subsystem.dao.ClusterRegMapper;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 集群服务: 本服务器的注册, djob 实例的下发与本服务器上 djob 实例的轮询执行
 */
@Service
public class ClusterService {
	private static final Logger logger = Logger.getLogger(ClusterService.class);

	private static final int ERROR_MSG_LENGTH = 1000;

	@Value("${jes.server.name:owl1}")
	private String serverName;
	@Value("${jes.djob.interval:60}")
	private long djobInterval;
	@Autowired
	private ClusterRegMapper clusterRegMapper;
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private ApplicationContext applicationContext;

	private Server me;

	/**
	 * 集群中的一台服务器
	 */
	public static class Server {
		private final String serverName;

		public Server(String serverName) {
			this.serverName = serverName;
		}

		public String getServerName() {
			return serverName;
		}
	}

	@PostConstruct
	public void init() {
		String hostName;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostName = "localhost";
		}
		me = new Server(serverName);
		try {
			clusterRegMapper.register(serverName, hostName, DateUtil.getNowTime());
		} catch (Exception e) {
			logger.warn("注册本服务器失败: server=" + serverName, e);
		}
		failInterruptedDjobs();
		// 上下文启动完成后开始轮询
		long interval = djobInterval > 0 ? djobInterval : 60;
		asynRunner.runEvery(new Runnable() {
			@Override
			public void run() {
				pollDjobs();
			}
		}, "JES-DJOB-RUNNER-" + serverName, interval);
		logger.info("djob轮询: server=" + serverName + ", 间隔(秒)=" + interval);
	}

	/**
	 * 本服务器
	 */
	public Server whoAmI() {
		return me;
	}

	/**
	 * 该 djob 在此数据日期、参数下没有等待中或运行中的实例时才可下发
	 */
	public boolean canDoDjob(String djobId, String dataDate, String ssId, String params) {
		try {
			Integer cnt = JdbcSupportDAO.getJdbcTemplate().queryForObject(
					"select count(1) from jes_djob_instance where DJOB_ID = ? and SS_ID <=> ? and DATA_DATE <=> ? and RUNNING_PARAMS <=> ?"
							+ " and RUN_STATUS in ('WAITING','RUNNING')", Integer.class, djobId, ssId, dataDate, params);
			return cnt != null && cnt == 0;
		} catch (Exception e) {
			logger.error("检查djob实例失败: djobId=" + djobId + ", dataDate=" + dataDate + ", params=" + params, e);
			return false;
		}
	}

	/**
	 * 下发 djob 实例, 立即执行
	 * @param serverName 执行的服务器, 为空时为本服务器
	 */
	public boolean issuedDjob(String djobId, String dataDate, String params, String serverName) {
		return insertInstance(djobId, null, dataDate, params, serverName, null);
	}

	/**
	 * 下发 djob 实例, 在其计划时间执行
	 */
	public boolean issuedDjob(Djob djob) {
		return insertInstance(djob.getDjobId(), djob.getSsId(), djob.getDataDate(), djob.getRunningParams(), djob.getPlanServer(), djob.getPlanStart());
	}

	private boolean insertInstance(String djobId, String ssId, String dataDate, String params, String planServer, String planStart) {
		try {
			List<String> regSsIds = JdbcSupportDAO.getJdbcTemplate().queryForList("select SS_ID from jes_djob_reg where DJOB_ID = ?", String.class, djobId);
			if (regSsIds.isEmpty()) {
				logger.error("djob未注册, 不能下发: djobId=" + djobId);
				return false;
			}
			String instanceSsId = StringUtil.isEmpty(ssId) ? regSsIds.get(0) : ssId;
			String server = StringUtil.isEmpty(planServer) ? me.getServerName() : planServer;
			String start = StringUtil.isEmpty(planStart) ? DateUtil.getNowTime() : planStart;
			JdbcSupportDAO.getJdbcTemplate().update(
					"insert into jes_djob_instance (DJOB_ID, SS_ID, DATA_DATE, RUNNING_PARAMS, PLAN_SERVER, PLAN_START, RUN_STATUS) values (?,?,?,?,?,?,'WAITING')",
					djobId, instanceSsId, dataDate, params, server, start);
			logger.info("djob已下发: djobId=" + djobId + ", dataDate=" + dataDate + ", params=" + params + ", server=" + server + ", planStart=" + start);
			return true;
		} catch (Exception e) {
			logger.error("djob下发失败: djobId=" + djobId + ", dataDate=" + dataDate + ", params=" + params, e);
			return false;
		}
	}

	/**
	 * 服务重启时, 本服务器上运行中的实例已中断, 置为失败
	 */
	private void failInterruptedDjobs() {
		try {
			int n = JdbcSupportDAO.getJdbcTemplate().update(
					"update jes_djob_instance set RUN_STATUS = 'FAILURE', END_TIME = ?, ERROR_MSG = ? where PLAN_SERVER = ? and RUN_STATUS = 'RUNNING'",
					DateUtil.getNowTime(), "服务重启，djob未能正确执行", serverName);
			if (n > 0) {
				logger.warn("服务重启, " + n + "个运行中的djob实例置为失败: server=" + serverName);
			}
		} catch (Exception e) {
			logger.warn("更新中断的djob实例失败: server=" + serverName, e);
		}
	}

	/**
	 * 取本服务器上计划时间已到的等待实例, 抢占后交给线程池执行
	 */
	private void pollDjobs() {
		String now = DateUtil.getNowTime();
		clusterRegMapper.updateHeartTime(serverName, now);
		List<Map<String, Object>> instances = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select INSTANCE_ID, DJOB_ID, DATA_DATE, RUNNING_PARAMS from jes_djob_instance"
						+ " where PLAN_SERVER = ? and RUN_STATUS = 'WAITING' and PLAN_START <= ? order by PLAN_START, INSTANCE_ID",
				serverName, now);
		for (Map<String, Object> instance : instances) {
			final long instanceId = ((Number) instance.get("INSTANCE_ID")).longValue();
			final String djobId = (String) instance.get("DJOB_ID");
			final String dataDate = (String) instance.get("DATA_DATE");
			final String params = (String) instance.get("RUNNING_PARAMS");
			// 只抢占仍在等待的实例, 两台服务器不会取到同一个
			int taken = JdbcSupportDAO.getJdbcTemplate().update(
					"update jes_djob_instance set RUN_STATUS = 'RUNNING', BEGIN_TIME = ? where INSTANCE_ID = ? and RUN_STATUS = 'WAITING'",
					DateUtil.getNowTime(), instanceId);
			if (taken != 1) {
				continue;
			}
			try {
				asynRunner.run(new Runnable() {
					@Override
					public void run() {
						runDjob(instanceId, djobId, dataDate, params);
					}
				});
			} catch (Exception e) {
				logger.error("djob实例提交线程池失败: instanceId=" + instanceId, e);
				finishInstance(instanceId, "FAILURE", "提交线程池失败: " + errorText(e));
			}
		}
	}

	/**
	 * 执行一个 djob 实例: 调用 jes_djob_reg.CLASS_NAME 对应服务的 DJOB_PARAMS 方法(数据日期, 运行参数...)
	 */
	private void runDjob(long instanceId, String djobId, String dataDate, String params) {
		logger.info("开始执行djob: instanceId=" + instanceId + ", djobId=" + djobId + ", dataDate=" + dataDate + ", params=" + params);
		String status = "SUCCESS";
		String errorMsg = null;
		try {
			List<Map<String, Object>> regs = JdbcSupportDAO.getJdbcTemplate().queryForList(
					"select CLASS_NAME, DJOB_PARAMS from jes_djob_reg where DJOB_ID = ?", djobId);
			if (regs.isEmpty()) {
				throw new IllegalStateException("djob未注册: " + djobId);
			}
			String className = (String) regs.get(0).get("CLASS_NAME");
			String methodName = (String) regs.get(0).get("DJOB_PARAMS");
			// 同一进程有多个上下文时也由本服务器的上下文执行
			Object bean = JdbcSupportDAO.getServiceBean(applicationContext, className);
			String[] values = StringUtil.isEmpty(params) ? new String[0] : params.split(",", -1);
			Method method = findMethod(bean.getClass(), methodName, values.length + 1);
			if (method == null) {
				throw new IllegalStateException("djob服务" + className + "没有方法" + methodName + "(数据日期 + " + values.length + "个参数)");
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			args[0] = dataDate;
			for (int i = 0; i < values.length; i++) {
				args[i + 1] = convert(values[i].trim(), types[i + 1]);
			}
			method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			logger.error("djob执行失败: instanceId=" + instanceId + ", djobId=" + djobId, cause);
			status = "FAILURE";
			errorMsg = errorText(cause);
		} catch (Throwable e) {
			logger.error("djob执行失败: instanceId=" + instanceId + ", djobId=" + djobId, e);
			status = "FAILURE";
			errorMsg = errorText(e);
		}
		finishInstance(instanceId, status, errorMsg);
		logger.info("djob执行结束: instanceId=" + instanceId + ", djobId=" + djobId + ", status=" + status);
	}

	private void finishInstance(long instanceId, String status, String errorMsg) {
		try {
			JdbcSupportDAO.getJdbcTemplate().update("update jes_djob_instance set RUN_STATUS = ?, END_TIME = ?, ERROR_MSG = ? where INSTANCE_ID = ?",
					status, DateUtil.getNowTime(), errorMsg, instanceId);
		} catch (Exception e) {
			logger.error("更新djob实例状态失败: instanceId=" + instanceId + ", status=" + status, e);
		}
	}

	/**
	 * 公共方法: 名称相同, 参数个数相同, 第一个参数接收数据日期
	 */
	private Method findMethod(Class<?> clazz, String methodName, int paramCount) {
		for (Method method : clazz.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(methodName) && types.length == paramCount && types[0] == String.class) {
				return method;
			}
		}
		return null;
	}

	private Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		throw new IllegalArgumentException("djob参数类型不支持: " + type.getName());
	}

	private String errorText(Throwable e) {
		return StringUtil.safeCut(e.getMessage() == null ? e.toString() : e.getMessage(), ERROR_MSG_LENGTH);
	}
}
