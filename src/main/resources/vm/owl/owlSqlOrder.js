#[[
/* SQL 配置: SQL 组的语句维护、按数据日期执行、执行日志 */
(function () {
	var root = owl.page('SQL配置及执行日志');

	// SQL 配置
	owl.add(root, owl.el('h2', {text: 'SQL配置'}));
	var exGroup = owl.el('input', {type: 'text', size: 14});
	var exDate = owl.el('input', {type: 'text', size: 12, value: owl.today(-1), placeholder: 'yyyy-MM-dd'});
	owl.bar(root, [
		owl.button('新增', function () {
			edit(null);
		}),
		owl.button('删除', removeSql),
		'执行SQL组', exGroup, '数据日期', exDate, owl.button('执行', function () {
			execute(exGroup.value.trim(), exDate.value.trim());
		})
	]);
	var sqls = owl.table(root, {
		check: true,
		limit: 10,
		columns: [
			{name: 'groupId', title: '组编号'},
			{name: 'sn', title: '序号'},
			{name: 'actionSql', title: 'SQL语句'},
			{name: 'description', title: '说明'}
		],
		actions: function (row) {
			return [
				owl.link('修改', function () {
					edit(row);
				}),
				owl.link('执行该组', function () {
					exGroup.value = row.groupId;
					execute(row.groupId, exDate.value.trim());
				})
			];
		},
		fetch: function (start, limit, done) {
			owl.get('getActionSqlList.ajax', {f: 'OWL.0120', start: start, limit: limit}, function (r) {
				done(r.sqlList, r.total);
			});
		}
	});

	// 执行日志
	owl.add(root, owl.el('h2', {text: '执行日志'}));
	var qGroup = owl.el('input', {type: 'text', size: 14});
	var qDate = owl.el('input', {type: 'text', size: 12, placeholder: 'yyyy-MM-dd'});
	var qResult = owl.el('select');
	owl.fillSelect(qResult, [['', '全部'], ['success', '成功'], ['faild', '失败']]);
	owl.bar(root, ['组编号', qGroup, '数据日期', qDate, '结果', qResult, owl.button('查询', function () {
		logs.reload(true);
	}), owl.button('删除', removeLogs)]);
	var logs = owl.table(root, {
		check: true,
		limit: 10,
		columns: [
			{name: 'groupId', title: '组编号'},
			{name: 'sn', title: '序号'},
			{name: 'datadate', title: '数据日期'},
			{name: 'actionDate', title: '执行时间'},
			{name: 'sqlResult', title: '结果'},
			{name: 'message', title: '信息'}
		],
		fetch: function (start, limit, done) {
			var p = {f: 'OWL.0120', start: start, limit: limit};
			owl.cond(p, 'f.GROUP_ID:eq', qGroup.value);
			owl.cond(p, 'f.DATADATE:eq', qDate.value);
			owl.cond(p, 'f.SQL_RESULT:eq', qResult.value);
			owl.get('getLoggerList.ajax', p, function (r) {
				done(r.loggerList, r.total);
			});
		}
	});

	function execute(groupId, dataDate) {
		if (!groupId || !dataDate) {
			owl.msg('请填写SQL组编号和数据日期', true);
			return;
		}
		owl.confirm('确定按数据日期 ' + dataDate + ' 执行SQL组 ' + groupId + ' ?', function () {
			owl.msg('SQL组 ' + groupId + ' 执行中...');
			owl.post('executeSql.ajax', {f: 'OWL.0120', groupId: groupId, dataDate: dataDate}, function () {
				owl.msg('SQL组 ' + groupId + ' 执行结束, 结果见执行日志');
				qGroup.value = groupId;
				qDate.value = dataDate;
				logs.reload(true);
			});
		});
	}

	function edit(row) {
		var dlg = owl.dialog(row ? '修改SQL' : '新增SQL');
		var form = owl.form(dlg.body, [
			{name: 'groupId', title: '组编号', readonly: !!row},
			{name: 'sn', title: '序号', readonly: !!row},
			{name: 'actionSql', title: 'SQL语句', type: 'textarea'},
			{name: 'description', title: '说明'}
		]);
		form.input('actionSql').style.height = '140px';
		form.set(row);
		owl.add(dlg.body, owl.el('p', {text: '语句中可用 ${date} 数据日期、${d_s_nm} 上年末、${d_s_jm} 上季末、${d_s_ym} 上月末、${d_b_bn} 本半年末'}));
		owl.bar(dlg.body, [
			owl.button('保存', function () {
				var v = form.get();
				if (!v.groupId || !/^\d+$/.test(v.sn) || !v.actionSql) {
					owl.msg('组编号、SQL语句不能为空, 序号须为数字', true);
					return;
				}
				v.f = 'OWL.0120';
				owl.post(row ? 'updateSqlOrder.ajax' : 'addSqlOrder.ajax', v, function (r) {
					if (owl.result(r)) {
						dlg.close();
						sqls.reload();
					}
				});
			}),
			owl.button('取消', dlg.close)
		]);
	}

	function join(rows, name) {
		return rows.map(function (r) {
			return r[name];
		}).join(',');
	}

	function removeSql() {
		var rows = sqls.checked();
		if (!rows.length) {
			owl.msg('请先勾选要删除的SQL', true);
			return;
		}
		owl.confirm('确定删除勾选的 ' + rows.length + ' 条SQL?', function () {
			owl.post('deleteSql.ajax', {f: 'OWL.0120', groupId: join(rows, 'groupId'), sn: join(rows, 'sn')}, function (r) {
				owl.result(r === true, '删除成功', '删除失败');
				sqls.reload();
			});
		});
	}

	function removeLogs() {
		var rows = logs.checked();
		if (!rows.length) {
			owl.msg('请先勾选要删除的日志', true);
			return;
		}
		owl.confirm('确定删除勾选的 ' + rows.length + ' 条执行日志?', function () {
			owl.post('deleteLogger.ajax', {f: 'OWL.0120', groupId: join(rows, 'groupId'), sn: join(rows, 'sn'),
					datadate: join(rows, 'datadate')}, function (r) {
				owl.result(r === true, '删除成功', '删除失败');
				logs.reload();
			});
		});
	}

	sqls.reload(true);
	logs.reload(true);
})();
]]#
