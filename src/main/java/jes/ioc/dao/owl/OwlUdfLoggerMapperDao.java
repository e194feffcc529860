/*
 * Paged query and total count over owl_udf_logger, with SQL for both built by OwlSqlProvider from
 * a string map; RowBounds picks the page and the count takes none, so it covers all matches.
 */
package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.OwlUdfLogger;
import jes.sys.utils.owl.OwlSqlProvider;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface OwlUdfLoggerMapperDao {
	
	@SelectProvider(type = OwlSqlProvider.class, method = "queryOwlUdfLogger")
	@ResultMap("BaseResultMap")
    List<OwlUdfLogger> queryOwlUdfLogger(RowBounds rowBounds,Map<String, String> param);
	
	@SelectProvider(type = OwlSqlProvider.class, method = "getOwlUdfLoggerCount")
	int getOwlUdfLoggerCount(Map<String, String> param);
}
