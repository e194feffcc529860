## #jsStr 在宏库 velocimacros.vtl 中
$checkDependFunction
/* 上游任务编号, all 为全部任务 */
var preTaskId = #jsStr($preTaskId);
#[[
/* 任务补跑: 选择任务, 按频度补跑一段数据日期, 删除补跑日志 */
(function () {
	var root = owl.page('任务补跑');
	var freqs = [['D', '日'], ['W', '周'], ['M', '月'], ['Q', '季'], ['H', '半年'], ['Y', '年']];

	var qTask = owl.el('input', {type: 'text', size: 16, value: preTaskId === 'all' ? '' : preTaskId});
	owl.bar(root, ['任务编号', qTask, owl.button('查询', function () {
		grid.reload(true);
	})]);
	var startDate = owl.el('input', {type: 'text', size: 12, value: owl.today(-1), placeholder: 'yyyy-MM-dd'});
	var endDate = owl.el('input', {type: 'text', size: 12, value: owl.today(-1), placeholder: 'yyyy-MM-dd'});
	var freq = owl.el('select');
	owl.fillSelect(freq, freqs);
	var depend = owl.el('input', {type: 'checkbox', checked: true});
	owl.bar(root, ['数据日期从', startDate, '到', endDate, '频度', freq, owl.el('label', {}, [depend, '检查依赖']),
		owl.button('补跑勾选的任务', addRun), owl.button('删除勾选任务的补跑日志', removeLogs)]);
	var out = owl.el('div');
	owl.add(root, out);

	var grid = owl.table(root, {
		check: true,
		columns: [
			{name: 'taskId', title: '任务编号'},
			{name: 'taskName', title: '任务名称'},
			{name: 'taskType', title: '类型'},
			{name: 'targetTable', title: '目标表'},
			{name: 'serverName', title: '服务器'}
		],
		actions: function (row) {
			return owl.link('检查依赖', function () {
				checkDepend(null, row.taskId, startDate.value.trim());
			});
		},
		fetch: function (start, limit, done) {
			var v = qTask.value.trim();
			// 必须带上该条件, all 表示不限
			var p = {f: '*.0110', start: start, limit: limit, 'f.task_id:like': v || 'all'};
			owl.get('listTasks.ajax', p, function (r) {
				done(r.tasks, r.total);
			});
		}
	});

	function addRun() {
		var rows = grid.checked();
		var s = startDate.value.trim();
		var e = endDate.value.trim();
		if (!rows.length) {
			owl.msg('请先勾选要补跑的任务', true);
			return;
		}
		if (!s || !e || s > e) {
			owl.msg('请填写正确的数据日期范围', true);
			return;
		}
		owl.confirm('确定补跑 ' + rows.length + ' 个任务, 数据日期 ' + s + ' 至 ' + e + ' ?', function () {
			out.innerHTML = '';
			rows.forEach(function (task) {
				owl.postJson('taskAddRun.ajax', {f: 'OWL.0110', startDataDate: s, endDataDate: e, freq: freq.value,
						checkDepend: depend.checked}, task, function (r) {
					var line = owl.el('div');
					if (r && r.success) {
						owl.add(line, ['任务 ' + task.taskId + ' 已开始补跑, 补跑编号 ' + r.message + ' ',
							owl.el('a', {text: '查看日志', href: 'owlTaskLogger.do?f=OWL.0106&jobId=' + encodeURIComponent(r.message)})]);
					} else {
						line.textContent = '任务 ' + task.taskId + ' 补跑失败';
						line.style.color = 'red';
					}
					out.appendChild(line);
				});
			});
		});
	}

	function removeLogs() {
		var rows = grid.checked();
		if (!rows.length) {
			owl.msg('请先勾选任务', true);
			return;
		}
		var ids = rows.map(function (r) {
			return r.taskId;
		});
		owl.confirm('确定删除任务 ' + ids.join(',') + ' 的全部补跑日志?', function () {
			owl.post('deleteRunJobByTaskId.ajax', {f: 'OWL.0110', taskIds: ids.join(',')}, function (r) {
				owl.result(r === true, '补跑日志已删除', '删除补跑日志失败');
			});
		});
	}

	grid.reload(true);
})();
]]#
