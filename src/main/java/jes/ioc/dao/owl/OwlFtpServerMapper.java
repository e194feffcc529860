package jes.ioc.dao.owl;

import java.util.List;

import jes.sys.entity.owl.OwlFtpServer;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

public interface OwlFtpServerMapper {
    @Delete({
        "delete from owl_ftp_server",
        "where FTP_SERVER_ID = #{ftpServerId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String ftpServerId);

    @Insert({
        "insert into owl_ftp_server (FTP_SERVER_ID, FTP_SERVER_DESC, HOST_IP, ",
        "HOST_PORT, FTP_TYPE, ",
        "FTP_DIR, FTP_USER, ",
        "FTP_PWD)",
        "values (#{ftpServerId,jdbcType=VARCHAR}, #{ftpServerDesc,jdbcType=VARCHAR}, ",
        "#{hostIp,jdbcType=VARCHAR}, #{hostPort,jdbcType=VARCHAR}, ",
        "#{ftpType,jdbcType=VARCHAR}, #{ftpDir,jdbcType=VARCHAR}, ",
        "#{ftpUser,jdbcType=VARCHAR}, #{ftpPwd,jdbcType=VARCHAR})"
    })
    int insert(OwlFtpServer record);

    int insertSelective(OwlFtpServer record);

    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "FTP_SERVER_ID, FTP_SERVER_DESC, HOST_IP, HOST_PORT, FTP_TYPE, FTP_DIR, FTP_USER, ",
        "FTP_PWD",
        "from owl_ftp_server",
        "where FTP_SERVER_ID = #{ftpServerId,jdbcType=VARCHAR}"
    })
    OwlFtpServer selectByPrimaryKey(String ftpServerId);

    int updateByPrimaryKeySelective(OwlFtpServer record);

    @Update({
        "update owl_ftp_server",
        "set FTP_SERVER_DESC = #{ftpServerDesc,jdbcType=VARCHAR},",
            "HOST_IP = #{hostIp,jdbcType=VARCHAR},",
            "HOST_PORT = #{hostPort,jdbcType=VARCHAR},",
            "FTP_TYPE = #{ftpType,jdbcType=VARCHAR},",
            "FTP_DIR = #{ftpDir,jdbcType=VARCHAR},",
            "FTP_USER = #{ftpUser,jdbcType=VARCHAR},",
            "FTP_PWD = #{ftpPwd,jdbcType=VARCHAR}",
        "where FTP_SERVER_ID = #{ftpServerId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlFtpServer record);
    
    @ResultMap("BaseResultMap")
    @Select("select * from owl_ftp_server order by FTP_SERVER_ID")
    List<OwlFtpServer> getftpServerByPage(RowBounds rb);
    
    @Select("select count(*) from owl_ftp_server")
    int getcount();
    
    @ResultMap("BaseResultMap")
    @Select("select * from owl_ftp_server order by FTP_SERVER_ID")
    List<OwlFtpServer> getFtpServerData();
}
