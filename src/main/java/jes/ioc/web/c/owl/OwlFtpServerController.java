/*
 * Serves the FTP server screen and its AJAX calls under f=OWL.0102 sub-codes: paged listing with
 * total, full listing, connection test, add, update and comma-separated removal. Passwords are
 * kept DES-encrypted through DESEncrypter: add always encrypts, and update encrypts only when the
 * submitted value differs from the stored one. The test path decrypts or encrypts according to
 * isCode and the server type. It opens SFTP through SftpTools via getSftp and FTP through
 * FtpConnection, and replies with a map holding a 'success' or 'failure' message.
 */
package jes.ioc.web.c.owl;

import com.jcraft.jsch.ChannelSftp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlFtpServerService;
import jes.sys.entity.owl.OwlFtpServer;
import jes.sys.utils.owl.FtpConnection;
import jes.tools.SftpTools;
import jes.utils.TextTemplateUtil;
import jes.utils.third.DESEncrypter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OwlFtpServerController {
    private static final Logger logger = Logger.getLogger(OwlFtpServerController.class);

    @Autowired
    private OwlFtpServerService ftpServerService;

    /**
     * 加载FTP服务器界面Description: 加载FTP服务器界面函数 <br>
     * 
     * @return
     */
    @RequestMapping(value = "owlFtp.do", params = "f=OWL.0102")
    public String forOwlFtpServer(ModelMap map) {
        map.put("","");
        map.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlFtp.vm",map));
        return "nojsp";
    }

    /**
     * 分页查询FTP服务，并返回带分页结果
     * 
     * @param start
     * @param limit
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "listFTPServers.ajax", params = "f=OWL.0102.list")
    public HashMap<String, Object> listFtpServers(@RequestParam("start") int start, @RequestParam("limit") int limit) {
        // Page rows and the total come from separate calls; getCount takes no filter, so the total
        // counts all servers.
        List<OwlFtpServer> owlFtpServerList = ftpServerService.getftpServerByPage(start, limit);
        int total = ftpServerService.getCount();
        HashMap<String, Object> queryResult = new HashMap<String, Object>();
        queryResult.put("ftpServers", owlFtpServerList);
        queryResult.put("total", total);
        return queryResult;
    }
    
    /**
     * 查询所有FTP服务信息
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getFtpServerData.ajax", params = "f=OWL.0102.query")
    public List<OwlFtpServer> getFtpServerData(){
    	return ftpServerService.getFtpServerData();
    }
    

    /**
     * 测试连接
     * 
     * @param server
     * @param isCode
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "testFTPServer.ajax", params = "f=OWL.0102.test")
    public Object testFTPServer(OwlFtpServer server,@RequestParam("isCode")Boolean isCode) {
    	Map<String, String> resultMap = new HashMap<>();
    	String resultMessage = null;
    	try {
            // Only the exact lower-case type 'sftp' takes this branch; every other type, including
            // null, goes on to the FTP test below.
            if("sftp".equals(server.getFtpType())){
            	// With isCode false the password is taken as stored ciphertext and decrypted, so
            	// SftpTools receives the decrypted value.
            	if(!isCode){
            		server.setFtpPwd(DESEncrypter.decrypt(server.getFtpPwd()));
            	}
            	 ChannelSftp sftp = getSftp(server);
            	 // A null channel from getSftp is the failure signal; on either outcome the method
            	 // returns here and skips the FTP test.
            	 if(sftp != null){
            		 resultMessage = "此SFTP服务连接成功";
                     resultMap.put("success", resultMessage);
                     return resultMap;
            	 }else{
            		 resultMessage = "此SFTP服务连接失败";
                     resultMap.put("failure", resultMessage);
                     return resultMap;
            	 }
            }
            // On the FTP path the direction flips: with isCode true the submitted password is
            // encrypted before FtpConnection is built from the server.
            if(isCode){
            	server.setFtpPwd(DESEncrypter.encrypt(server.getFtpPwd()));
            }
			FtpConnection ftpConnection = new FtpConnection(server);
			boolean isTrue = ftpConnection.login();
			if (isTrue) {
				resultMessage = "此FTP服务连接成功";
				resultMap.put("success", resultMessage);
			} else {
				resultMessage = "此FTP服务连接失败";
				resultMap.put("failure", resultMessage);
			}
			// Disconnect runs after login whether it succeeded or not, but is skipped when
			// construction or login throws.
			ftpConnection.disConnect();
		} catch (Exception e) {
			logger.error("此FTP服务连接失败",e);
			// Here the reply uses only getMessage, which can be null, unlike the cause-based text
			// used by add, update and remove.
			resultMessage = e.getMessage();
			resultMap.put("failure", resultMessage);
		}
        
        return resultMap;
    }

    /**
     * 建立SFTP连接并返回通道
     *
     * @param server
     * @return
     */
    private ChannelSftp getSftp(OwlFtpServer server) {
		final String host = server.getHostIp();
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric port; in
        // testFTPServer that lands in the catch and becomes a failure reply.
        final int port = Integer.parseInt(server.getHostPort());
        final String username = server.getFtpUser();
        final String passwd = server.getFtpPwd();
		SftpTools tool = new SftpTools(host,port,username,passwd);
		// The job returns the channel unchanged, so the method's result is exactly what runJob
		// returns for this job.
		ChannelSftp sftp = tool.runJob(new SftpTools.SftpJob<ChannelSftp>() {
			@Override
			public ChannelSftp run(ChannelSftp sftp) {
				return sftp;
			}	
		});
		return sftp;
	}

	/**
     * 添加FTP服务信息
     * 
     * @param owlFtpServer
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "addFTPServer.ajax", params = "f=OWL.0102.add")
    public Object addFtpServer(OwlFtpServer owlFtpServer) {
        String resultMessage = "";
        Map<String, String> resultMap = new HashMap<>();
        String ftpServerId = owlFtpServer.getFtpServerId();
        OwlFtpServer ftpServer = ftpServerService.selectByPrimaryKey(ftpServerId);

        // The duplicate check runs outside the try, so an exception from this lookup is not turned
        // into a failure reply.
        if (ftpServer != null) {
            resultMessage = "此FTP服务已经存在";
            resultMap.put("failure", resultMessage);
            return resultMap;
        }

        try {
        	// Every added server has its password encrypted before insert, so stored passwords are
        	// ciphertext that testFTPServer decrypts when isCode is false.
        	owlFtpServer.setFtpPwd(DESEncrypter.encrypt(owlFtpServer.getFtpPwd()));
            int insert = ftpServerService.insert(owlFtpServer);
            // Exactly one inserted row is success; any other count gives a failure reply.
            if (insert == 1) {
                resultMessage = "此FTP服务保存成功";
                resultMap.put("success", resultMessage);
                return resultMap;
            } else {
                resultMessage = "此FTP服务保存失败";
                resultMap.put("failure", resultMessage);
                return resultMap;
            }
        } catch (Exception e) {
            resultMessage = (e.getCause() != null ? e.getCause() : e).toString();
            logger.error("保存FTP服务信息失败", e);
            resultMap.put("failure", resultMessage);
            return resultMap;
        }
    }

    /**
     * 更新FTP服务信息，密码有变化时重新加密
     * 
     * @param owlFtpServer
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "updateFTPServer.ajax", params = "f=OWL.0102.update")
    public Object updateFtpServer(OwlFtpServer owlFtpServer) {
        Map<String, String> resultMap = new HashMap<>();
        String resultMessage = "";
        try {
        	String ftpPwd = owlFtpServer.getFtpPwd();
        	// If the lookup gives null, getFtpPwd throws; a null submitted password makes equals
        	// throw. The catch turns both into a failure reply.
        	String databasePwd = ftpServerService.selectByPrimaryKey(owlFtpServer.getFtpServerId()).getFtpPwd();
        	// An unchanged form sends the stored ciphertext back, which equals databasePwd and is
        	// kept as is; any other value is taken as a new plain password and encrypted.
        	if(!ftpPwd.equals(databasePwd)){
        		owlFtpServer.setFtpPwd(DESEncrypter.encrypt(ftpPwd));
        	}
            int record = ftpServerService.update(owlFtpServer);
            if (record == 1) {
                resultMessage = "此FTP服务修改成功";
                resultMap.put("success", resultMessage);
                return resultMap;
            } else {
                resultMessage = "此FTP服务修改失败";
                resultMap.put("failure", resultMessage);
                return resultMap;
            }
        } catch (Exception e) {
            resultMessage = (e.getCause() != null ? e.getCause() : e).toString();
            logger.error("修改FTP服务信息失败", e);
            resultMap.put("failure", resultMessage);
            return resultMap;
        }
    }

    /**
     * 删除ftpServer，多个id以逗号分隔
     * 
     * @param ftpServerIds
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "removeFtpServer.ajax", params = "f=OWL.0102.romove")
    public Object removeFtpServer(@RequestParam("ftpServerIds") String ftpServerIds) {
        try {
            // For 's1,s2' with s2 deleting nothing, the reply is the failure text and s1 stays
            // removed; deletions made before the failing id are not undone here.
            String[] ids = ftpServerIds.split(",");
            int count = 0;
            for (String ftpServerId : ids) {
            	count = ftpServerService.removeftpServer(ftpServerId);
            	if(count<1){
            		return "删除FTP服务信息失败";
            	}
            }
            return "删除FTP服务信息成功";
        } catch (Exception e) {
            logger.error("删除FTP服务信息失败", e);
            return (e.getCause() != null ? e.getCause() : e).toString();
        }
    }
}
