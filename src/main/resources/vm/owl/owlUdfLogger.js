#[[
/* 存储过程(UDF)运行日志查询 */
(function () {
	var root = owl.page('存储过程运行日志');
	var qTask = owl.el('input', {type: 'text', size: 14});
	var qJob = owl.el('input', {type: 'text', size: 14});
	var qDate = owl.el('input', {type: 'text', size: 12, placeholder: 'yyyy-MM-dd'});
	var qStatus = owl.el('input', {type: 'text', size: 10});
	owl.bar(root, ['任务编号', qTask, '流程编号', qJob, '数据日期', qDate, '状态', qStatus, owl.button('查询', function () {
		grid.reload(true);
	})]);

	var grid = owl.table(root, {
		columns: [
			{name: 'taskId', title: '任务编号'},
			{name: 'dataDate', title: '数据日期'},
			{name: 'jobId', title: '流程编号'},
			{name: 'runStatus', title: '状态'},
			{name: 'runTime', title: '运行时间'},
			{name: 'errorNum', title: '错误号'},
			{name: 'errorMsg', title: '错误信息'}
		],
		fetch: function (start, limit, done) {
			var p = {f: 'OWL.0109.queryOwlUdfLogger', start: start, limit: limit};
			owl.cond(p, 'f.task_id:like', qTask.value);
			owl.cond(p, 'f.job_id:like', qJob.value);
			owl.cond(p, 'f.data_date:eq', qDate.value);
			owl.cond(p, 'f.run_status:eq', qStatus.value);
			owl.get('queryOwlUdfLogger.ajax', p, function (r) {
				done(r.loggers, r.total);
			});
		}
	});

	grid.reload(true);
})();
]]#
