/*
 * Row source for extractAllRows: each call returns one row's values, or null once all rows are
 * read.
 */
package jes.sys.commons.owl;

import java.util.List;

public interface RowExtractor {
	
	/**
	 * 	返回null的时候表示 数据已经被全部拿取完毕
	 */
	public  List<String>  getNextRow() throws Throwable;                  //接口的获取下一条记录（字符串列表）

}
