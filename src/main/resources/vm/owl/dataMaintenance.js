#[[
/* 数据维护: 按保留期删除或转储历史数据的表配置 */
(function () {
	var root = owl.page('数据维护');
	var kinds = [['D', '天'], ['W', '周'], ['M', '月'], ['Y', '年']];
	var kindName = {D: '天', W: '周', M: '月', Y: '年'};
	var types = [['D', '删除'], ['B', '转储后删除']];

	var qTable = owl.el('input', {type: 'text', size: 16});
	var qFlag = owl.el('select');
	owl.fillSelect(qFlag, [['', '全部'], ['Y', '启用'], ['N', '停用']]);
	owl.bar(root, ['表名', qTable, '工作标志', qFlag, owl.button('查询', function () {
		grid.reload(true);
	})]);
	owl.bar(root, [
		owl.button('新增', function () {
			edit(null);
		}),
		owl.button('删除', remove)
	]);

	var grid = owl.table(root, {
		check: true,
		columns: [
			{name: 'tableId', title: '表名'},
			{name: 'tableName', title: '说明'},
			{name: 'datadateField', title: '日期字段'},
			{name: 'fieldType', title: '日期格式'},
			{name: 'maintenanceType', title: '维护方式', render: function (r) {
				return r.maintenanceType === 'B' ? '转储后删除' : '删除';
			}},
			{name: 'keepFrequency', title: '保留', render: function (r) {
				return owl.fmt(r.keepFrequency) + (kindName[r.keepKinds] || owl.fmt(r.keepKinds));
			}},
			{name: 'transientTable', title: '转储表'},
			{name: 'blockField', title: '分区字段'},
			{name: 'workFlag', title: '工作标志'},
			{name: 'runFlag', title: '运行状态'},
			{name: 'datadateLast', title: '上次维护至'},
			{name: 'timeLast', title: '上次维护时间'}
		],
		actions: function (row) {
			var on = row.workFlag === 'Y';
			return [
				owl.link('修改', function () {
					edit(row);
				}),
				owl.link(on ? '停用' : '启用', function () {
					owl.post('changWorkFlag.ajax', {f: 'OWL.0130', tableId: row.tableId, workFlag: on ? 'N' : 'Y'}, function (r) {
						owl.result(r > 0, '工作标志已修改', '工作标志修改失败');
						grid.reload();
					});
				})
			];
		},
		fetch: function (start, limit, done) {
			var p = {f: 'OWL.0130', start: start, limit: limit};
			owl.cond(p, 'f.TABLE_ID:like', qTable.value);
			owl.cond(p, 'f.WORK_FLAG:eq', qFlag.value);
			owl.get('getDataMaintenanceList.ajax', p, function (r) {
				done(r.dataMaintenanceList, r.total);
			});
		}
	});

	// 行的第一列值(表名或列名)
	function first(row) {
		var k = Object.keys(row)[0];
		return k === undefined ? '' : owl.fmt(row[k]);
	}

	function edit(row) {
		var dlg = owl.dialog(row ? '修改数据维护' : '新增数据维护');
		var tables = owl.el('datalist', {id: 'owl-tables'});
		var columns = owl.el('datalist', {id: 'owl-columns'});
		var find = owl.button('查找表', function () {
			var q = form.input('tableId').value.trim();
			if (!q) {
				owl.msg('请输入表名关键字', true);
				return;
			}
			owl.get('searchTables.ajax', {f: 'OWL.0130', query: q}, function (list) {
				tables.innerHTML = '';
				(list || []).forEach(function (t) {
					tables.appendChild(owl.el('option', {value: first(t)}));
				});
				owl.msg('找到 ' + (list || []).length + ' 张表, 在表名处选择');
			});
		});
		var form = owl.form(dlg.body, [
			{name: 'tableId', title: '表名', readonly: !!row, list: 'owl-tables', after: row ? null : find},
			{name: 'tableName', title: '说明'},
			{name: 'datadateField', title: '日期字段', list: 'owl-columns'},
			{name: 'fieldType', title: '日期格式', list: 'owl-formats'},
			{name: 'maintenanceType', title: '维护方式', type: 'select', options: types},
			{name: 'keepFrequency', title: '保留数量'},
			{name: 'keepKinds', title: '保留单位', type: 'select', options: kinds},
			{name: 'transientTable', title: '转储表'},
			{name: 'blockField', title: '分区字段(可空)', list: 'owl-columns'},
			{name: 'workFlag', title: '工作标志', type: 'select', options: [['Y', '启用'], ['N', '停用']]},
			{name: 'runFlag', title: '运行状态', readonly: true},
			{name: 'datadateLast', title: '上次维护至', readonly: true},
			{name: 'timeLast', title: '上次维护时间', readonly: true}
		], {omitEmpty: true});
		owl.add(dlg.body, [tables, columns, owl.el('datalist', {id: 'owl-formats'}, ['yyyy-MM-dd', 'yyyyMMdd', 'yyyy-MM-dd HH:mm:ss'].map(function (f) {
			return owl.el('option', {value: f});
		}))]);
		form.set(row || {fieldType: 'yyyy-MM-dd', maintenanceType: 'D', keepKinds: 'M', workFlag: 'N'});
		// 表名确定后取其列
		function loadColumns() {
			var t = form.input('tableId').value.trim();
			if (!t) {
				return;
			}
			owl.get('searchColumns.ajax', {f: 'OWL.0130', tableId: t}, function (list) {
				columns.innerHTML = '';
				(list || []).forEach(function (c) {
					columns.appendChild(owl.el('option', {value: first(c)}));
				});
			});
		}
		form.input('tableId').addEventListener('change', loadColumns);
		loadColumns();
		owl.bar(dlg.body, [
			owl.button('保存', function () {
				var v = form.get();
				if (!v.tableId || !v.datadateField || !v.fieldType || !/^\d+$/.test(v.keepFrequency || '')) {
					owl.msg('表名、日期字段、日期格式不能为空, 保留数量须为数字', true);
					return;
				}
				if (v.maintenanceType === 'B' && !v.transientTable) {
					owl.msg('转储后删除须填写转储表', true);
					return;
				}
				v.f = 'OWL.0130';
				owl.post(row ? 'updateMaintenance.ajax' : 'addMaintenanceData.ajax', v, function (r) {
					if (owl.result(r)) {
						dlg.close();
						grid.reload();
					}
				});
			}),
			owl.button('取消', dlg.close)
		]);
	}

	function remove() {
		var rows = grid.checked();
		if (!rows.length) {
			owl.msg('请先勾选要删除的维护配置', true);
			return;
		}
		var ids = rows.map(function (r) {
			return r.tableId;
		}).join(',');
		owl.confirm('确定删除表 ' + ids + ' 的维护配置?', function () {
			owl.post('deleteMaintenanceData.ajax', {f: 'OWL.0130', tableId: ids}, function (r) {
				owl.result(r === true, '删除成功', '删除失败');
				grid.reload();
			});
		});
	}

	grid.reload(true);
})();
]]#
