/*
 * Passes file path records to and from OwlFilePathMapper: lookups, inserts, updates and deletes by
 * id, plus offset-and-limit pages with a separate total count.
 */
package jes.ioc.s.owl;

import java.util.List;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.sys.entity.owl.OwlFilePath;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlFilePathService {
	@Autowired private OwlFilePathMapper owlFilePathMapper;

	/**
	 * offset rows are skipped and at most limit rows returned, applied through MyBatis RowBounds.
	 */
	public List<OwlFilePath> selectFilePath(int offset, int limit) {
		return owlFilePathMapper.selectFilePath(new RowBounds(offset,limit));
	}

	public OwlFilePath selectByPrimaryKey(String id) {
		return owlFilePathMapper.selectByPrimaryKey(id);
	}

	/**
	 * Insert, update and delete return the row count MyBatis reports for the statement.
	 */
	public int insert(OwlFilePath record) {
		return owlFilePathMapper.insertSelective(record);
	}
	public int removeFilePath(String id){
		return owlFilePathMapper.deleteByPrimaryKey(id);
	}

	public int updteFilePath(OwlFilePath record) {
		return owlFilePathMapper.updateByPrimaryKeySelective(record);
	}

	public int getCount() {
		return owlFilePathMapper.getcount();
	}
	

}
