/*
 * Runs one extraction task for a data date and records the outcome in a task log row. owlRunTask
 * calls owlRunTaskOrginal, which marks the log row as running. It then checks the timeout, the OK
 * flag and, optionally, the task's dependencies before calling the subclass's runCore. It stores a
 * caught Exception in the current Login so that owlRunTask can pass it to the AfterTaskRun
 * plugins. The helpers build FieldInfo lists from the config Properties and copy the rows from a
 * RowExtractor into the database in batches, counting numeric values that fail to parse in
 * invalidRows.
 */
package jes.sys.commons.owl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.DBType;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.ScheduledTaskResult;
import jes.subsystem.PluginCaller;
import jes.subsystem.s.AsynFileService4Download;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesMessageService;
import jes.subsystem.s.PluginService;
import jes.sys.entity.owl.AfterTaskRun;
import jes.sys.entity.owl.FieldInfo;
import jes.sys.entity.owl.OwlLoggerKey;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.entity.owl.OwlTaskLogger;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.OwlSqlProvider;
import jes.sys.utils.owl.TaskStatus;
import jes.tools.FileWriterTemplate;
import jes.tools.TrimedProperties;
import jes.utils.DateUtil;
import jes.utils.IOUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ConnectionCallback;

/**
 * OWL 抽取任务基类：负责超时检查、OK标识检查、依赖检查、运行日志及批量入库，
 * 具体的抽取逻辑由子类在 runCore 中实现。
 */
public  abstract class ExtactTask implements AbstractTask {
	/**
	 * Login attribute key: owlRunTaskOrginal sets it in its Exception handler, and owlRunTask
	 * reads and clears it right after.
	 */
	private static final String OWL_EXTRACT_EXCEPTION = "OWL_EXTRACT_EXCEPTION";
	private static final Logger logger = Logger.getLogger(ExtactTask.class);
	//	数值类型字段输入值格式错误（按0抽取）的数据条数
	protected long invalidRows=0;
	//	数值类型字段输入值格式错误的数据写入的文件
	protected Writer invalidRowsFile = null;
	
	
	protected AsynFileService4Download asynFileService4Download = (AsynFileService4Download)JdbcSupportDAO.getServiceBean("jes.subsystem.s.AsynFileService4Download");
	protected JesMessageService jesMessageService = (JesMessageService) JdbcSupportDAO.getServiceBean(JesMessageService.class.getName());
	
	/**
	 * Passes the download service a template that opens the named file only when write runs and
	 * copies its bytes to the given stream. A failure while closing the file is logged and
	 * ignored.
	 */
	protected void excute(final String fileName,String refType, String refTable,
			String createdBy, String freshText) {
		asynFileService4Download.excute(new  FileWriterTemplate  (){
			@Override
			public void write(OutputStream w)	throws Exception {
				InputStream in= new FileInputStream(fileName);
				try {
					IOUtil.copy(in , w);
				} finally{
					try {
						in.close();	
					} catch (Exception e){
						logger.warn("$FileWriterTemplate.write(OutputStream) - exception ignored", e);
					}
				}
			}
		}, refType, refTable, createdBy ,freshText);
	}
	
	/**
	 * 	加载抽取任务配置（替换其中的日期表达式后按 Properties 解析）
	 */
	protected Properties getConfigProp(String configInfo, String dataDate) throws IOException{
		StringReader sr = null;
		try{
			Properties prop = new TrimedProperties();
			// Date expressions in the raw config text are resolved against dataDate before
			// Properties parsing, so every key and value already holds concrete dates.
			String data =  DateConvert.convertDate(configInfo, dataDate);
			sr = new StringReader(data);
			prop.load(sr);
			return prop;			
		}finally{
			if(sr != null){
				sr.close();
				sr = null;
			}
		}
	}
	


	/**
	 * The anonymous CheckFlag gets job and task through its own fields, which init sets before
	 * returning the instance.
	 */
	protected CheckFlag checkFlagImpl(final OwlRuntimeJob job, final OwlTask task){
		return new CheckFlag(){
			OwlRuntimeJob job;
			OwlTask task;
			
			CheckFlag init(OwlRuntimeJob job, OwlTask task){
				this.job = job;
				this.task = task;
				return this;
			}
			
			@Override
			public ScheduledTaskResult isfindCheckFlag() throws Throwable{			//检查OK标识
				// Any flag type starting with "NONE" skips the check and reports success; other
				// types go to the job's OK-file check service with the job's data date.
				if(!task.getCheckFlagType().startsWith("NONE")){				//类型不是 NONE 开头时才需要检查
					return job.getCheckOkFileStatusService().check(task, job.getDataDate());
				 }else
					return new ScheduledTaskResult().setSuccess(true);
			}
			
		}.init(job,task);
	}


	/**
	 * 获取配置文件  Properties  对象   并    根据文件中的值构造  FieldInfo list
	 */
	protected LinkedList<FieldInfo> getColInfoFromConfig(Properties prop, Map<String,String> allColMap )
			throws Throwable {
		// Passing null makes every FieldInfo's isPk null, because the primary-key branch below is
		// skipped.
		return getColInfoFromConfig( prop,  allColMap, null);
	}
	/**
	 * Accepts three key shapes. "col.N" gives source index N-1. "col.dataDate" gives index -1,
	 * with its format taken from "col.dataDate.format" or defaulting to "${date1}".
	 * "col.partFileName" gives index -1, with the "partFileName" property (or "") as its value.
	 * Other keys, such as "col.2.format", add nothing. List order follows stringPropertyNames
	 * iteration, not column number.
	 */
	protected LinkedList<FieldInfo> getColInfoFromConfig(Properties prop, Map<String,String> allColMap ,HashSet<String> jdbcPrimaryKey)
			throws Throwable {
		LinkedList<FieldInfo>    list  = new LinkedList<>();    //这个用来存放 col 开头的属性构造的 FieldInfo对象
		
		for (String key: prop.stringPropertyNames()) {    //遍历配置文件
			if(key.startsWith("col.")){
				try {
					String[] keys = key.split("[.]");
					String value = prop.getProperty(key);
					
					String isPk = null;
					// isPk is set to "Y" or "N" only when a non-empty key set is given; the lookup
					// uppercases the column name before matching.
					if(!StringUtil.isEmpty(jdbcPrimaryKey)){
						if(jdbcPrimaryKey.contains(value.toUpperCase())){
							isPk = "Y";
						}else{
							isPk = "N";
						}
					}
										
					// "col.3=AMOUNT" gives source index 2, and its JDBC type comes from allColMap
					// under "AMOUNT"; that type is null if the name is absent.
					if(StringUtil.isNumeric(keys[1]) && keys.length==2){ 
						 int colIndex = Integer.parseInt(keys[1]);
						 FieldInfo fi = new FieldInfo(value,allColMap.get(value.toUpperCase()),colIndex-1  , keys.length>2?keys[2]:null,isPk);
						 list.add(fi);								  								
					}else if("dataDate".equalsIgnoreCase(keys[1]) && keys.length==2){
						String format = prop.getProperty(key+".format") != null ? prop.getProperty(key+".format"):"${date1}";
						FieldInfo fi = new FieldInfo(value,allColMap.get(value.toUpperCase()),-1  , format,isPk);
						list.add(fi);
						
					}else if(keys.length==2 && keys[1].equals("partFileName")){
						FieldInfo fi = new FieldInfo(value,allColMap.get(value.toUpperCase()),-1  , "partFileName",isPk);
						fi.setOptionalValue(prop.getProperty("partFileName", ""));
						list.add(fi);					
					}
					

				} catch (Exception e) {
					// A malformed key, such as "col." with nothing after the dot, throws here and
					// is logged and skipped, so the remaining columns still load.
					logger.error("getColInfoFromConfig(Properties, Map<String,String>) - key="+key, e); //$NON-NLS-1$
				}
			}
		}
		return list;
	}

	
	/**
	 * 获取配置文件  Properties  对象   到 Map<Integer,String>
	 * 
	 * 	key=col.2.format
	 * 
	 * -->map.put(key-1,value)
	 */
	protected Map<Integer, String> getDateColFromConfig(Properties prop, Map<String,String> colMap)
			throws Throwable {
		// Only keys shaped exactly "col.N.format" are kept; for example "col.3.format=yyyyMMdd"
		// stores 2 → "yyyyMMdd".
		Map<Integer, String> map = new HashMap<Integer,String>();    //存放 列下标 -> 格式
		
		for (String key: prop.stringPropertyNames()) {    //遍历配置文件
			if(key.startsWith("col.")){
				try {
					String[] keys = key.split("[.]");
					if(!StringUtil.isNumeric(keys[1])||keys.length!=3 || !"format".equals(keys[2]))
						continue;
					int colIndex = Integer.parseInt(keys[1]);
					map.put(colIndex-1, prop.getProperty(key));
					
				} catch (Exception e) {
					logger.error("getColInfoFromConfig(Properties, Map<String,String>) - key="+key, e); //$NON-NLS-1$
				}
			}
		}
		return map;
	}
	/**
	 * 从数据库元数据中加载表的主键列名
	 */
	protected static HashSet<String> getPrimaryKeys(final String table) throws SQLException{
		  // The table name's case and lookup scope depend on the database. MySQL uses lowercase.
		  // DB2 and SQL Server use uppercase with no catalog or schema. Others use uppercase with
		  // the connection catalog and the configured schema.
		  HashSet<String> set = JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback<HashSet<String>>() {
			public HashSet<String> doInConnection(Connection conn)throws SQLException, DataAccessException {
				HashSet<String> set = new HashSet<>();
				ResultSet rs = null;
				
				if(DBType.mysql.equals(JdbcSupportDAO.getDbType())){
					rs= conn.getMetaData().getPrimaryKeys(null, null, table.toLowerCase());
				}else if(DBType.db2.equals(JdbcSupportDAO.getDbType()) || DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
					rs= conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase());
				}else{
					rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), JdbcSupportDAO.getDatabaseInfo().getSchema(), table.toUpperCase());
				}
					
				while(rs.next()){
					// Column 4 of the JDBC getPrimaryKeys result is COLUMN_NAME.
					set.add(rs.getString(4));
				}
				rs.close();
				return set;
			}
		});
	    return set;
	}
	
	/***
	 * 批量插入：从 extractor 逐行读取数据，每满一批（批量大小从数据库读取）
	 * 调用一次 dao.batchUpdate()
	 * 
	 * @param dao   传入  JdbcSupportDAO 实现类
	 * @param fis  	生成的  FieldInfo 对象list
	 * @param extractor 每次执行  getNextRow   获取一行数据
	 * @param sql  	批量插入的 sql
	 * @param dataDate  数据日期
	 * @throws Throwable
	 */
	protected void  extractAllRows(final JdbcSupportDAO dao, final LinkedList<FieldInfo> fis ,  RowExtractor extractor, String sql, String dataDate) throws Throwable{
			// This shared list is read by index in setValues, so it is cleared only after
			// batchUpdate has returned.
			final List<List<String>> batchs =  new ArrayList<List<String>>();
	
			OwlSqlProvider owlSql = new OwlSqlProvider();
			String batchSizeSql = owlSql.selectOneFieldSql();
			// The batch size comes from a single-value query built by OwlSqlProvider.
			int MAX_ROWS = JdbcSupportDAO.getJdbcTemplate().queryForObject(batchSizeSql , Integer.class  );
			int total = 0 ;
			for(;;){  
					List<String> row = extractor.getNextRow();      //读取下一行，null 表示已读完
							// Example with MAX_ROWS=3 and five rows: r1–r3 are added. r4 finds the
							// batch full, so three rows are flushed and r4 starts a new batch. r5
							// is added. Then null flushes the last two. With no rows at all,
							// batchUpdate still runs once with an empty batch.
							if(batchs.size() != MAX_ROWS && row != null){
								batchs.add(row);
								continue;
							}
					// Binds one parameter per FieldInfo in list order, so the placeholders in sql
					// must follow the order of fis.
					dao.batchUpdate(sql,new BatchPreparedStatementSetter() {			//批量操作
	
							@Override
							public void setValues(PreparedStatement ps, int i)throws SQLException {
								int p=0;
								for (FieldInfo fi:fis){
									p++;
									// A row with too few values binds SQL null for the missing
									// column; fields with index -1 never take this branch.
									if(batchs.get(i).size() <=fi.getSourceIndex()){
											ps.setString(p,null);	
											continue;
									}
									if(fi.isStringOfJdbcType()){
										if(fi.getSourceIndex()!=-1){
											// A blank value in a string primary-key column is
											// bound as SQL null instead of an empty string.
											if(fi.isPk() && StringUtil.isBlank(batchs.get(i).get(fi.getSourceIndex()) )){
												ps.setString(p,null);
												continue;
											}
											ps.setString(p, batchs.get(i).get(fi.getSourceIndex()));     //按 string类型 插入
										}else{
											// Index -1 fields use the partFileName value or
											// resolve their expression against dataDate; if the
											// conversion fails, the field is bound as null.
											if("partFileName".equals(fi.getValueExp()))
												ps.setString(p,fi.getOptionalValue());
										//	else 是 exp
											else
												try{                                                     //条件为 格式日期 那就   构建相应的 日期格式
												ps.setString(p, DateConvert.convertDate(fi.getValueExp(), dataDate));
												}catch(Exception e){
													logger.warn("$BatchPreparedStatementSetter.setValues(PreparedStatement, int) - exception ignored", e);
													ps.setString(p, null);
												}
										}
									}else{
	
										// Numeric columns take their text from the row, the
										// partFileName value or a resolved date expression. An
										// exception from that date conversion is thrown before the
										// try below and propagates out of batchUpdate.
										String data = fi.getSourceIndex() != -1 ? batchs.get(i).get(fi.getSourceIndex())		// 数据日期、文件名可变部分也可入数值字段
												: "partFileName".equals(fi.getValueExp()) ? fi.getOptionalValue() : DateConvert.convertDate(fi.getValueExp(), dataDate);
										try {
											// Blank text binds 0; otherwise the trimmed text is
											// parsed as a BigDecimal.
											if(StringUtil.isNotBlank(data)){                              //如果不为空  就获取
												data=StringUtil.trim(data);                              
												ps.setBigDecimal(p, new BigDecimal(data));              //  数据如果为 字符串  以2.000F表示的 则抛异
											}else	
												ps.setBigDecimal(p, BigDecimal.ZERO); 
										
										} catch (NumberFormatException e) {
											// Text such as "12a" is bound as 0, counted in
											// invalidRows and written to invalidRowsFile when that
											// is set.
											logger.warn("这条数据{"+ batchs.get(i) + "}格式错误:字段" + fi.getName() + "是数值类型，但输入值是"+data+",该值将以0抽取。");
											
											ExtactTask.this.invalidRows++;    //自增
											if(ExtactTask.this.invalidRowsFile!=null){
												try {
													ExtactTask.this.invalidRowsFile.append(batchs.get(i).toString()).append("\n");
												} catch (IOException e1) {
													logger.error("写入无效数据文件时失败：" + batchs.get(i));
												}
											}
												ps.setBigDecimal(p, BigDecimal.ZERO); 
										}
								}
							}
						}
							@Override
							public int getBatchSize() {
								// Reports the current number of buffered rows to batchUpdate,
								// which then calls setValues for indexes 0 to size-1.
								return  batchs.size();
							}
					});
						// Logs the 1-based range just inserted; for example, total=3 with a batch
						// of 2 logs "4——>5".
						logger.info("已经插入数据条数："+(total+1) + "——>"+(total+batchs.size()));
						total=total+batchs.size();
						batchs.clear();
					// The row that triggered the flush was read but not stored, so it starts the
					// next batch; a null row ends the loop after the final flush.
					if(row==null)
						break;
					else 
						batchs.add(row);
				}
	}

	/**
	 * 执行任务，完成后根据结果调用 AfterTaskRun 插件
	 */
	@Override
	public final    ResultMsg    owlRunTask(final OwlRuntimeJob job, final OwlTask task, boolean checkDepend) {
		// Runs the task first, then notifies every AfterTaskRun plugin with the result.
		PluginService pluginService = PluginService.getSpringInstance();
		final ResultMsg result = owlRunTaskOrginal(job, task, checkDepend);

		// The stored exception is cleared here so that a later run on the same Login does not see
		// it.
		final Exception exception = (Exception) LoginManager.getLogin().getAttribute(OWL_EXTRACT_EXCEPTION);
		LoginManager.getLogin().clearAttributes(OWL_EXTRACT_EXCEPTION);
		
		pluginService.forEach(AfterTaskRun.class, new PluginCaller<AfterTaskRun>() {
			@Override
			public void call(AfterTaskRun plugin) {
				if(plugin==null) return;
				try {
					// Success goes to afterSuccess. A failure with no exception whose message
					// starts with checkFail goes to afterFailCheck, for example a failed OK-flag
					// or dependency check. Every other failure goes to afterFail, including a
					// timeout with a null exception or a retryable error carrying its exception.
					if(result.isSuccess()) 
						plugin.afterSuccess(job.getOwlJobId(), task.getTaskId(), job.getDataDate());
						else if( (null==exception) 
								&& null != result.getMessage() 
								&& ((String) result.getMessage()).startsWith(TaskStatus.checkFail+"") )
						plugin.afterFailCheck( job.getOwlJobId(), task.getTaskId(), job.getDataDate(), result);
						else
						plugin.afterFail(job.getOwlJobId(), task.getTaskId(), job.getDataDate(), result, exception);
				} catch (Exception e) {
					// A failing plugin is logged so that the remaining plugins are still called.
					logger.error("$PluginCaller<AfterTaskRun>.call(AfterTaskRun) plugin:"+ plugin.getClass().getName(), e);
				}
			}
		});
		
		return result;
	}
	/**
	 * The log row is keyed by job id, task id and data date; each early return updates its status
	 * before returning.
	 */
	private final   ResultMsg   owlRunTaskOrginal(OwlRuntimeJob job, OwlTask task, boolean checkDepend) {
		final String taskId = task.getTaskId();
		final OwlTaskLoggerMapper loggerMapper = job.getOwlTaskLoggerMapper();
		final String dataDate = job.getDataDate();
		final String owlJobId = job.getOwlJobId();
		OwlTaskLogger log = new OwlTaskLogger(owlJobId, taskId, dataDate);
		ResultMsg result = null;
		try {
			logger.debug("OWL任务运行中，写数据库运行日志---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
			log.setServerName( StringUtil.isEmpty(job.getServerName()) ? job.getClusterService().whoAmI().getServerName() : job.getServerName() );
			log.setRunStatus(TaskStatus.running.toString());
			log.setBeginTime(DateUtil.getNowTime());
			
			// For an existing row, updateWhenCheckFail updating zero rows is taken to mean another
			// thread owns the task, and it returns checkFail without changing the log.
			if(StringUtil.isEmpty(loggerMapper.selectByPrimaryKey(log)))				//如果是空的  就插入该条记录
					loggerMapper.insertSelective(log);
			else{
				int row = loggerMapper.updateWhenCheckFail(log);						//否则更新已有记录，未更新到则说明有其他线程正在执行
				if(row==0)
					return new ResultMsg(false, TaskStatus.checkFail+":有其他线程正在执行。");
			}
			
			// The timeout check runs after the row is marked running; a timeout marks the row fail
			// with the timeout message.
			result = getTimeOutResult(job, task, dataDate, owlJobId);
			
			if(!result.isSuccess()){									//如果超时
				log.setRunStatus(TaskStatus.fail.toString());
				log.setErrorMsg((String) result.getMessage());
				loggerMapper.updateByPrimaryKeySelective(log);
				return result;
			}
			// Replaces the successful timeout result so that the later steps start with an empty
			// message.
			result = new ResultMsg();   //清空结果集
			logger.debug("OWL任务运行中，检查OK文件---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate+",fileFlagName:"+task.getFileFlagName()); //$NON-NLS-2$
			/**检查OK标志!!*/
			ScheduledTaskResult res  = checkFlagImpl(job, task).isfindCheckFlag();  	//查找对应的OK 文件
			
			if(!res.isSuccess()){
				log.setRunStatus(TaskStatus.checkFail.toString());
				log.setErrorMsg("ok标识未找到:"+res.getMessage());
				loggerMapper.updateByPrimaryKeySelective(log);
				result.setSuccess(false);
				result.setMessage(TaskStatus.checkFail + ":ok标识未找到:"+res.getMessage());
				logger.debug("OWL任务运行中，OK文件未找到---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate+",fileFlagName:"+task.getFileFlagName()); //$NON-NLS-2$
				return result ;
			}
			//检查依赖
			if(checkDepend){
				logger.debug("OWL任务运行中，检查依赖---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
				if(!job.getDependService().checkDepend(taskId, dataDate, "OWL", "TASK")){
					log.setRunStatus(TaskStatus.checkFail.toString());
					log.setErrorMsg("检查任务依赖失败");
					loggerMapper.updateByPrimaryKeySelective(log);
					result.setSuccess(false);
					result.setMessage(TaskStatus.checkFail + ":检查任务依赖失败");
					logger.debug("OWL任务运行中，依赖检查不通过---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
					return result ;
				}else
					logger.debug("OWL任务运行中，完成检查依赖---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
			}
			
			logger.debug("OWL任务运行中，执行核心抽取---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
				Login login = LoginManager.getLogin();
				// The warning attribute is cleared before runCore so that it holds only this run's
				// warnings; a non-empty value becomes the success message.
				login.setAttribute("owl.exctractTask.exmsg", "");					//执行前先将 exmsg 设置为空
				this.runCore(job, task);
			logger.debug("OWL任务运行中，核心抽取完成---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate); //$NON-NLS-2$
			log.setRunStatus(TaskStatus.success.toString());
			if(StringUtil.isEmpty(login.getAttribute("owl.exctractTask.exmsg")) )
				log.setErrorMsg("任务完成"); 
			else{
				log.setErrorMsg("任务完成，但有警告："+login.getAttribute("owl.exctractTask.exmsg"));
				result.setMessage(login.getAttribute("owl.exctractTask.exmsg"));
			}
				
			log.setEndTime(DateUtil.getNowTime());
			loggerMapper.updateByPrimaryKeySelective(log);
			result.setSuccess(true);
		} catch (Exception e) {
			logger.error("ExtactTask的方法owlRunTask()抛出异常---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate, e);
			if(result == null)
				result = new ResultMsg();
			result.setSuccess(false);
			// The fail count is the stored count plus one. With retryTimes=2, the first and second
			// failures set checkFail (retryable) and the third sets fail.
			int failCount = loggerMapper.getTaskFailCount(log)+1;
			if(failCount>task.getRetryTimes()) {
				log.setRunStatus(TaskStatus.fail.toString());
				result.setMessage("任务出错："+e.getMessage());
				log.setErrorMsg("任务出错："+e.getMessage());
			}else{
				log.setRunStatus(TaskStatus.checkFail.toString());
				result.setMessage(TaskStatus.checkFail+"");
				log.setErrorMsg("任务出错："+ failCount+"次"+"，错误原因："+e.getMessage());
			}
			log.setEndTime(DateUtil.getNowTime());
			log.setFailTimes(failCount);
			loggerMapper.updateByPrimaryKeySelective(log);
			// Only this Exception handler stores the exception for the plugins.
			LoginManager.getLogin().setAttribute(OWL_EXTRACT_EXCEPTION, e);
		} catch (Throwable e) {
			// A Throwable that is not an Exception gets the same log handling, but no exception is
			// stored, so the plugins receive null.
			logger.error("ExtactTask的方法owlRunTask()抛出异常---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate, e);
			if(result == null)
				result = new ResultMsg();
			result.setSuccess(false);
			int failCount = loggerMapper.getTaskFailCount(log)+1;
			if(failCount>task.getRetryTimes()) {
				log.setRunStatus(TaskStatus.fail.toString());
				result.setMessage("任务出错："+e.getMessage());
				log.setErrorMsg("任务出错："+e.getMessage());
			}else{
				log.setRunStatus(TaskStatus.checkFail.toString());
				result.setMessage(TaskStatus.checkFail+"");
				log.setErrorMsg("任务出错："+ failCount+"次"+"，错误原因："+e.getMessage());
			}
			log.setEndTime(DateUtil.getNowTime());
			log.setFailTimes(failCount);
			loggerMapper.updateByPrimaryKeySelective(log);
		}
		return result;
	}
	protected  ResultMsg  getTimeOutResult(final OwlRuntimeJob job, final OwlTask task, final String dataDate,final String owlJobId) {
		// "addRun" jobs time out relative to today; other jobs use the date part of their job
		// log's begin time.
		String taskDate = DateUtil.getToday();				//补跑任务以当天为基准日期，否则取作业开始日期
		if(!owlJobId.startsWith("addRun"))
			taskDate = job.getLoggerMapper().selectByPrimaryKey(new OwlLoggerKey(owlJobId, dataDate)).getBeginTime().split(" ")[0];
		String outTimeInfo = taskDate+" 23:45";
		// A timeout of "1:08:30" means 08:30 one day after taskDate, and "18:00" means 18:00 on
		// taskDate; any other shape keeps the default of 23:45.
		String[] times = task.getTimeOut().split(":");
		if(times.length == 3){
			int last = Integer.parseInt(times[0]);
			String date = DateUtil.getNextOffsetDay(last, taskDate);
			outTimeInfo = date+" "+times[1]+":"+times[2];
		}else if(times.length == 2){
			outTimeInfo = taskDate+" "+times[0]+":"+times[1];
			
		}
		
		String nowTime = DateUtil.getNowTimeMillisecond();
		// Compares the times as strings, so the result is correct only when both use the same
		// leading date-time layout.
		boolean  possOverTime = nowTime.compareTo(outTimeInfo)>0;
		logger.debug("OWL任务运行中，检查超时时间---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate + ",outTime:"+outTimeInfo+",nowTime:"+nowTime ); //$NON-NLS-2$
		if(possOverTime){
			String outTimeInfoRef=" nowTime:"+nowTime+" outTime:"+outTimeInfo;
			ResultMsg result = new ResultMsg();
			result.setSuccess(false);
			result.setMessage("任务超时，不再执行"+outTimeInfoRef);
			logger.debug("OWL任务运行中,已超时---owlTaskId:" + task.getTaskId() + ",dataDate:" + dataDate + ",outTime:"+outTimeInfo+",nowTime:"+nowTime ); //$NON-NLS-2$
			return result;
		}else{
			ResultMsg result = new ResultMsg();
			 result.setSuccess(true);
			 return result;
		
		}
	}
	/**
	 * Subclasses perform the actual extraction here; anything they throw is recorded as a failure
	 * or a retry by owlRunTaskOrginal.
	 */
	public abstract void runCore(OwlRuntimeJob job, OwlTask task)
			throws Throwable;


}
