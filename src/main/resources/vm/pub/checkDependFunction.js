#[[
/*
 * 依赖检查: 列出任务(或流程下各任务)的依赖及其在某数据日期的状态
 * jobId 与 taskId 二选一: 给出 taskId 时只查该任务, 否则查流程的全部任务
 */
function checkDepend(jobId, taskId, dataDate) {
	var dlg = owl.dialog('依赖检查' + (taskId ? ' - 任务 ' + taskId : ' - 流程 ' + jobId));
	var dateInput = owl.el('input', {type: 'text', value: dataDate || owl.today(-1), size: 12});
	var holder = owl.el('div');
	owl.bar(dlg.body, ['数据日期', dateInput, owl.button('检查', run), owl.button('关闭', dlg.close)]);
	owl.add(dlg.body, holder);

	// OWL_JOB(作业成功)按流程日志检查, OWL_TASK(任务成功)按任务日志检查
	function status(dep, date, td) {
		var show = function (ok, text) {
			td.textContent = (ok ? '满足' : '未满足') + (text ? ' (' + text + ')' : '');
			td.style.color = ok ? 'green' : 'red';
		};
		if (dep.dependType === 'OWL_JOB') {
			owl.get('queryOwlJobLogger.ajax', {f: 'OWL.0105.query', start: 0, limit: 1,
					'f.job_id:eq': dep.dependId, 'f.data_date:eq': date}, function (r) {
				var l = r && r.loggers && r.loggers[0];
				show(!!l && l.runStatus === 'success', l ? l.runStatus : '无运行记录');
			});
		} else if (dep.dependType === 'OWL_TASK') {
			owl.get('queryOwlTaskLogger.ajax', {f: 'OWL.0106.query', start: 0, limit: 100,
					'f.task_id:eq': dep.dependId, 'f.data_date:eq': date}, function (r) {
				var list = (r && r.owlLoggers) || [];
				var ok = list.some(function (l) {
					return l.runStatus === 'success';
				});
				show(ok, list.length ? list.map(function (l) {
					return l.jobId + ':' + l.runStatus;
				}).join(', ') : '无运行记录');
			});
		} else {
			td.textContent = '此类依赖由调度时的检查语句判断';
		}
	}

	function showTask(tbl, task, date) {
		owl.get('getDependInfoList.ajax', {f: 'OWL.0104.getDependInfoList', taskId: task}, function (deps) {
			deps = deps || [];
			if (!deps.length) {
				tbl.appendChild(owl.el('tr', {}, [owl.el('td', {text: task}), owl.el('td', {colspan: 3, text: '无依赖'})]));
			}
			deps.forEach(function (dep) {
				var td = owl.el('td', {text: '检查中...'});
				tbl.appendChild(owl.el('tr', {}, [owl.el('td', {text: task}), owl.el('td', {text: dep.dependType}),
					owl.el('td', {text: dep.dependId}), td]));
				status(dep, date, td);
			});
		});
	}

	function run() {
		var date = dateInput.value.trim();
		holder.innerHTML = '';
		var tbl = owl.el('table', {className: 'owl'}, owl.el('tr', {}, ['任务', '依赖类型', '依赖编号', '状态'].map(function (t) {
			return owl.el('th', {text: t});
		})));
		holder.appendChild(tbl);
		if (taskId) {
			showTask(tbl, taskId, date);
			return;
		}
		owl.get('getJobTaskRelation.ajax', {f: 'OWL.0103.queryRelation', jobId: jobId}, function (tasks) {
			tasks = tasks || [];
			if (!tasks.length) {
				tbl.appendChild(owl.el('tr', {}, owl.el('td', {colspan: 4, text: '该流程没有任务'})));
			}
			tasks.forEach(function (t) {
				showTask(tbl, t.taskId, date);
			});
		});
	}

	run();
}
]]#
