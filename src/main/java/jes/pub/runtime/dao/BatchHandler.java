package jes.pub.runtime.dao;

import java.util.List;

/**
 * 批量操作: 对 getDatas() 的每条数据以映射器 M 执行 doIt
 */
public interface BatchHandler<M, D> {
	/** 要处理的数据 */
	List<D> getDatas();

	/** 以映射器处理一条数据 */
	void doIt(M mapper, D d);
}
