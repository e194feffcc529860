package jes.pub.runtime.dao;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * MyBatis 批量执行: 在一个事务的 BATCH 会话中处理全部数据
 */
@Component
public class MybatisBatchDAO {
	private static final Logger logger = Logger.getLogger(MybatisBatchDAO.class);

	@Autowired
	private SqlSessionFactory sqlSessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * 以映射器 mapperClass 批量执行, 全部成功提交后返回 true, 出错回滚后返回 false
	 */
	public <M, D> boolean execute(final Class<M> mapperClass, final BatchHandler<M, D> handler) {
		Boolean ok = new TransactionTemplate(transactionManager).execute(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				SqlSession session = sqlSessionFactory.openSession(ExecutorType.BATCH);
				try {
					M mapper = session.getMapper(mapperClass);
					for (D d : handler.getDatas()) {
						handler.doIt(mapper, d);
					}
					session.flushStatements();
					return Boolean.TRUE;
				} catch (RuntimeException e) {
					logger.error("批量执行失败, 回滚: " + mapperClass.getName(), e);
					status.setRollbackOnly();
					return Boolean.FALSE;
				} finally {
					session.close();
				}
			}
		});
		return Boolean.TRUE.equals(ok);
	}
}
