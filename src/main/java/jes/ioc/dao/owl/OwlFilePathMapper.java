package jes.ioc.dao.owl;

import jes.sys.entity.owl.OwlFilePath;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OwlFilePathMapper extends OwlFilePathMapperDAO{
    @Delete({
        "delete from owl_file_path",
        "where FILE_PATH_ID = #{filePathId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String filePathId);

    @Insert({
        "insert into owl_file_path (FILE_PATH_ID, REAL_FILE_PATH, ",
        "FILE_PATH_DESC)",
        "values (#{filePathId,jdbcType=VARCHAR}, #{realFilePath,jdbcType=VARCHAR}, ",
        "#{filePathDesc,jdbcType=VARCHAR})"
    })
    int insert(OwlFilePath record);

    int insertSelective(OwlFilePath record);

    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "FILE_PATH_ID, REAL_FILE_PATH, FILE_PATH_DESC",
        "from owl_file_path",
        "where FILE_PATH_ID = #{filePathId,jdbcType=VARCHAR}"
    })
    OwlFilePath selectByPrimaryKey(String filePathId);

    int updateByPrimaryKeySelective(OwlFilePath record);

    @Update({
        "update owl_file_path",
        "set REAL_FILE_PATH = #{realFilePath,jdbcType=VARCHAR},",
          "FILE_PATH_DESC = #{filePathDesc,jdbcType=VARCHAR}",
        "where FILE_PATH_ID = #{filePathId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlFilePath record);
}
