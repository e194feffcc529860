/*
 * Decides whether a task's readiness flag exists for a given data date, checking one of three
 * places chosen by the task's check type: a local file, a row returned by a flag SQL, or a file on
 * an FTP server. check fills the date placeholders through DateConvert and dispatches to the
 * matching check. It reports the outcome only through ScheduledTaskResult, so every failure
 * becomes success=false plus a message. The DB check goes through testDbFlag, which gets a
 * connection from a jes_datasource row (a JDBC driver or JNDI) or falls back to the default
 * JdbcTemplate. testSqlByConnection then treats any returned row as proof that the flag exists.
 */
package jes.ioc.s.owl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.pub.runtime.ScheduledTaskResult;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.entity.owl.OwlFtpServer;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.sys.utils.owl.FtpFactory;
import jes.tools.IFtpTools;
import jes.utils.EncryptUtil;
import jes.utils.JndiUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CheckOkFileStatusService {
    
    private static final Logger logger = Logger.getLogger(CheckOkFileStatusService.class);
    
    @Autowired
    private OwlJobLoggerMapper loggerMapper;
    
    @Autowired
    private OwlTaskLoggerMapper taskLoggerMapper;
    
    @Autowired
    private OwlFtpServerMapper ftpServerMapper;
    @Autowired
    private OwlFilePathMapper owlFilePathMapper;
    
    /**检查 OK 标示文件(本地或 FTP)或数据库标识数据是否存在.
     * @param task 任务
     * @param common_date 时间日期
     * @return ScheduledTaskResult */
    public ScheduledTaskResult check(OwlTask task,String common_date) throws Throwable {
        // Every branch below sets success explicitly, so the returned result always carries a
        // verdict.
        ScheduledTaskResult result = new ScheduledTaskResult();    
        try {
             // Computed before the dispatch, so a conversion failure lands in the outer catch even
             // for DB tasks; only the LOCAL and FTP branches use the name.
             String flagFileName = DateConvert.convertDate(task.getFileFlagName(), common_date);
            
             // The constant is on the left so a null check type does not throw; any type other
             // than LOCAL or DB, null included, falls through to the FTP branch.
             if("LOCAL".equals(task.getCheckFlagType())){//本地检查标示
                 // getLocalDir is an id looked up in owlFilePathMapper, and the stored path is
                 // also date-templated; if no row is found, the resulting exception is caught by
                 // the outer catch.
                 String path = DateConvert.convertDate(owlFilePathMapper.selectByPrimaryKey(task.getLocalDir()).getRealFilePath(), common_date);
                 String fullPath = DirectoryTool.completePath(path, flagFileName);
                 if(DirectoryTool.isLocalFileExists(fullPath)){
                     result.setSuccess(true);
                 }else{
                     result.setMessage(new StringBuffer("未在本地找到文件 OK 标示，任务ID：")
                             .append(task.getTaskId())
                             .append("，文件路径：")
                             .append(fullPath).toString());
                      result.setSuccess(false);
                 }
             }else if("DB".equals(task.getCheckFlagType())){//数据库检查标示
                 try {
                    // Exceptions from testDbFlag, such as IllegalStateException or a rethrown
                    // DataAccessException, are caught just below, which gives a DB-specific
                    // message instead of the generic one.
                    if( testDbFlag(task,DateConvert.convertDate(task.getDbFlagSql(), common_date)) ){
                        result.setSuccess(true);
                    }else{
                        result.setMessage(new StringBuffer("数据库标识语句未查询到数据，任务ID：").append(task.getTaskId()).toString());
                         result.setSuccess(false);
                    }
                } catch (Exception e) {
                    logger.error("check(OwlTask, String) - taskId="+task.getTaskId()+", e=" + e, e);
                    result.setMessage(new StringBuffer("数据库标识语句处理失败，任务ID：").append(task.getTaskId()).toString());
                    result.setSuccess(false);
                }
            }else{//FTP服务器检查标示
                IFtpTools tools = null;
                try{
                    OwlFtpServer model = ftpServerMapper.selectByPrimaryKey(task.getFtpServerId());
                    tools = FtpFactory.crateFtpConnection(model);
                    logger.info("FTP 开始登入..........");
                    // The remote path is joined with a plain "/" rather than
                    // DirectoryTool.completePath, so getFtpDir should not end with a slash.
                    if(tools.isExist(model.getFtpDir()+"/"+flagFileName)){
                        result.setSuccess(true);
                    }else{
                         result.setMessage(new StringBuffer("未在 FTP 找到文件 OK 标示，任务ID：")
                                 .append(task.getTaskId())
                                 .append("，Ftp地址：")
                                 .append(model.getHostIp())
                                 .append("，文件路径：")
                                 .append(model.getFtpDir())
                                 .toString());

                         result.setSuccess(false);
                    }
                }catch(Throwable e){
                    logger.error("",e);
                    result.setMessage(new StringBuffer("检查文件 OK 标示异常,连接 FTP 异常，任务ID：")
                        .append(task.getTaskId())
                        .append(" ")
                        .append(e.getMessage()).toString());

                    result.setSuccess(false);
                }finally{
                    if(tools!=null)
                    {
                        logger.info("FTP 开始断开..........");
                        logger.info("FTP 断开成功..........");
                    }
                }
            }            
        }catch(Throwable e){
                // Reached for failures outside the inner handlers, such as date conversion or the
                // local path lookup; e.getMessage() may be null and is then appended as the text
                // "null".
                String errorMessage = new StringBuffer("检查文件 OK 标示异常，任务ID：")
                .append(task.getTaskId()).toString();
                logger.error(errorMessage, e);
                result.setMessage(new StringBuffer(errorMessage)
                                    .append(" ")
                                    .append(e.getMessage()).toString());
                result.setSuccess(false);
        }
        
        return result;
    }
    /**
     * 测试标识语句
     * @param task 任务
     * @param sql 标识语句
     * @return 是否查询到数据
     */
    private  boolean testDbFlag(OwlTask task,String sql ){
        // The default template is used both to read the jes_datasource row and to run the flag SQL
        // when the task names no data source.
        JdbcTemplate jdbcTemplate = JdbcSupportDAO.getJdbcTemplate();
        boolean isOK = false;
        try {
            if( StringUtil.isNotEmpty(task.getDbSourceId()) ){
                // 检查数据源名称类型 ，支持 DS 表的ssId
                String ssId = null;
                try{
                    // For example, "orders(12)": '(' is at index 6, so ssId is substring(7, 9),
                    // which gives "12". A value with no '(' or with '(' at index 0 is used whole,
                    // and a missing ')' throws here, is logged, and leaves ssId null.
                    if( task.getDbSourceId().indexOf('(') > 0){
                        ssId = task.getDbSourceId().substring(task.getDbSourceId().indexOf('(') + 1, task.getDbSourceId().indexOf(")")) ;
                    }else{
                        ssId = task.getDbSourceId();
                    }
                }catch( Exception e ){
                    logger.error("不能正确获取 getDbSourceId，格式应该是name(ssId):"+task.getDbSourceId(), e);
                }
                // queryForMap needs exactly one row; zero or several rows throw a
                // DataAccessException, which is logged and rethrown below.
                Map<String, Object> ds = jdbcTemplate.queryForMap("select SS_ID, DS_TYPE, NAME_OR_URL, DRIVER_NAME,JDBC_USERNAME,JDBC_PASSWORD,ENABLE,DS_NAME from jes_datasource WHERE SS_ID=?",new Object[]{ ssId }) ;
                Connection conn = null;
                // DS_TYPE "JDBC" opens a new driver connection for this call; any other type
                // treats NAME_OR_URL as a JNDI name.
                if( "JDBC".equals( ds.get("DS_TYPE") ) ){
                    try {
                        Class.forName( (String) ds.get("DRIVER_NAME") );
                        // 数据库的密码可以加密 ,采用通用的加密方式
                        conn = DriverManager.getConnection( (String) ds.get("NAME_OR_URL"), (String) ds.get("JDBC_USERNAME") , EncryptUtil.decrypt((String) ds.get("JDBC_PASSWORD")) );
                        // The connection exists only for this one check and is closed in the
                        // finally block.
                        isOK = testSqlByConnection(conn, sql, task.getDbSourceId() );
                    } catch (Exception e ) {
                        logger.error("不能获取 JDBC Connection："+ds,e );
                        // IllegalStateException is not a DataAccessException, so it bypasses the
                        // catch below and reaches check's DB handler.
                        throw new IllegalStateException(e);
                    }finally{
                        // conn is null if opening failed; the empty catch absorbs that and any
                        // close error, so the original exception still propagates.
                        try { conn.close(); } catch (Exception e) {} ;
                    }
                }else {
                    try {
                        conn = JndiUtil.getDataSource((String) ds.get("NAME_OR_URL")).getConnection();
                        isOK = testSqlByConnection(conn, sql, task.getDbSourceId());
                        
                    } catch (Exception e ) {
                        logger.error("不能获取 JNDI Connection："+ds,e );
                        throw new IllegalStateException(e);
                    }finally{
                        try { conn.close(); } catch (Exception e) {} ;
                    }
                }
            }
            else{
                // Any row at all counts as present, for example one row whose value is 0.
                List<Map<String, Object>> rows =  jdbcTemplate.queryForList( sql );
                return (rows.size() > 0);
            }
        } catch (DataAccessException e) {
            logger.error("testDbFlag(OwlTask, String) - task.getDbSourceId()="+task.getDbSourceId()+", sql="+ sql +", e=" + e, e);
            // Rethrown after logging so check can turn it into a failed result with a message.
            throw e;
        }
        // Reached only on the data-source path, where isOK holds testSqlByConnection's answer.
        return isOK;
    }
    /**
     * 测试SQL语句
     * @param conn 数据库连接
     * @param sql 标识语句
     * @param dbSourceId 数据源标识
     * @return 是否查询到数据
     */
    private  boolean testSqlByConnection(Connection conn,String sql,String dbSourceId){
       Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery( sql );
            // Looks only at whether a first row exists, so a flag query returning a single row of
            // 0 still counts as found.
            return rs.next();
        } catch (Exception e) {
            logger.error("testDbFlag(OwlTask, String) - task.getDbSourceId()="+ dbSourceId +", sql="+ sql +", e=" + e, e);
            // Wrapped as an unchecked exception; the log label reuses testDbFlag's name, so
            // failures from both methods read alike in the log.
            throw new IllegalStateException(e);
        }finally{
            // The result set is closed before its statement, and close errors are ignored so they
            // cannot replace the query's answer or its exception; the connection stays the
            // caller's to close.
            if( rs != null ){
                try {
                    rs.close();
                } catch (SQLException e) {}
            }
            if( stmt != null ){
                try {
                    stmt.close();
                } catch (SQLException e) {}    
            }
        }             
    }
}
