#[[
/* 文件路径管理: 列表、新增、修改、删除 */
(function () {
	var root = owl.page('文件路径管理');
	owl.bar(root, [
		owl.button('新增', function () {
			edit(null);
		}),
		owl.button('删除', remove)
	]);

	var grid = owl.table(root, {
		check: true,
		columns: [
			{name: 'filePathId', title: '路径编号'},
			{name: 'realFilePath', title: '实际路径'},
			{name: 'filePathDesc', title: '描述'}
		],
		actions: function (row) {
			return owl.link('修改', function () {
				edit(row);
			});
		},
		fetch: function (start, limit, done) {
			owl.get('getFilePathList.ajax', {f: 'OWL.0109', start: start, limit: limit}, function (r) {
				done(r.FilePathList, r.FilePathCount);
			});
		}
	});

	function edit(row) {
		var dlg = owl.dialog(row ? '修改文件路径' : '新增文件路径');
		var form = owl.form(dlg.body, [
			{name: 'filePathId', title: '路径编号', readonly: !!row},
			{name: 'realFilePath', title: '实际路径'},
			{name: 'filePathDesc', title: '描述'}
		]);
		form.set(row);
		owl.bar(dlg.body, [
			owl.button('保存', function () {
				var v = form.get();
				if (!v.filePathId || !v.realFilePath) {
					owl.msg('路径编号和实际路径不能为空', true);
					return;
				}
				v.f = row ? 'OWL.0109.update' : 'OWL.0109.add';
				owl.post(row ? 'updateFilePath.ajax' : 'addFilePath.ajax', v, function (r) {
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
			owl.msg('请先勾选要删除的路径', true);
			return;
		}
		var ids = rows.map(function (r) {
			return r.filePathId;
		}).join(',');
		owl.confirm('确定删除路径 ' + ids + ' ?', function () {
			owl.post('removeFilePath.ajax', {f: 'OWL.0109.romove', filePathId: ids}, function (r) {
				owl.result(r);
				grid.reload();
			});
		});
	}

	grid.reload(true);
})();
]]#
