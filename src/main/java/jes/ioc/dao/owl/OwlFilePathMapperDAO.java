package jes.ioc.dao.owl;

import java.util.List;

import jes.sys.entity.owl.OwlFilePath;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

public interface OwlFilePathMapperDAO {
	@Select("SELECT * FROM owl_file_path ORDER BY FILE_PATH_ID")
    @ResultMap("BaseResultMap")
    List<OwlFilePath> selectFilePath(RowBounds rb);
	
	@Select("select count(*) from owl_file_path")
	int getcount();
}
