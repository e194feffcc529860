/*
 * Gives paged, filtered reads of UDF log rows and a row count under the same filter map, both
 * passed straight to OwlUdfLoggerMapper.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlUdfLoggerMapper;
import jes.sys.entity.owl.OwlUdfLogger;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlUdfLoggerService {
    @Autowired
    private OwlUdfLoggerMapper owlUdfLoggerMapper;

    /**
     * owlUdfLogger分页查询
     * 
     * @param offset
     * @param limit
     * @param map
     * @return
     */
    public List<OwlUdfLogger> queryOwlUdfLogger(int offset, int limit, Map<String, String> map) {
        // offset is the number of rows skipped and limit the most rows returned, for example
        // offset 0 and limit 25 for the first page.
        return owlUdfLoggerMapper.queryOwlUdfLogger(new RowBounds(offset, limit), map);
    }

    /**
     * owlUdfLogger分页查询统计
     * 
     * @param map
     * @return
     */
    public int getOwlUdfLoggerCount(Map<String, String> map) {
        return owlUdfLoggerMapper.getOwlUdfLoggerCount(map);
    }
    
    

}
