/*
 * Thin service over OwlFtpServerMapper for FTP server records: lookups, inserts, updates and
 * deletes by id, offset-and-limit pages with a separate count, and a full unpaged list.
 */
package jes.ioc.s.owl;

import java.util.List;

import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.sys.entity.owl.OwlFtpServer;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlFtpServerService {
	@Autowired private OwlFtpServerMapper ftpServerMapper;

	public OwlFtpServer selectByPrimaryKey(String id) {
		return ftpServerMapper.selectByPrimaryKey(id);
	}

	public int insert(OwlFtpServer record) {
		return ftpServerMapper.insertSelective(record);
	}
	public int update(OwlFtpServer record) {
		return ftpServerMapper.updateByPrimaryKeySelective(record);
	}
	/**
	 * offset and limit become MyBatis RowBounds, so paging is applied to the mapper query's
	 * result.
	 */
	public List<OwlFtpServer> getftpServerByPage(int offset, int limit){
		return ftpServerMapper.getftpServerByPage(new RowBounds(offset, limit));
	}
	public int getCount(){
		return ftpServerMapper.getcount();
	}
	public int removeftpServer(String id){
		return ftpServerMapper.deleteByPrimaryKey(id);
	}

	/**
	 * Unlike getftpServerByPage this passes no RowBounds and returns whatever the mapper query
	 * yields in one list.
	 */
	public List<OwlFtpServer> getFtpServerData() {
		return ftpServerMapper.getFtpServerData();
	}

}
