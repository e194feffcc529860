#[[
/* 脚本示例: 按名称搜索, 查看脚本内容 */
(function () {
	var root = owl.page('脚本示例');
	var name = owl.el('input', {type: 'text', size: 20});
	var list = owl.el('div');
	var content = owl.el('pre', {className: 'owl'});
	owl.bar(root, ['示例名称', name, owl.button('搜索', search)]);
	owl.add(root, [list, content]);
	name.addEventListener('keydown', function (e) {
		if (e.key === 'Enter') {
			search();
		}
	});

	function search() {
		owl.get('getScriptSample.ajax', {f: 'OWL.0110', selectname: name.value}, function (r) {
			var scripts = (r && r.scriptList) || [];
			list.innerHTML = '';
			content.textContent = '';
			if (!scripts.length) {
				list.textContent = '没有找到示例';
			}
			scripts.forEach(function (s) {
				owl.add(list, owl.link(s.RES_ID, function () {
					content.textContent = owl.fmt(s.SCRIPT_CONTENT);
				}));
			});
			if (scripts.length) {
				content.textContent = owl.fmt(scripts[0].SCRIPT_CONTENT);
			}
		});
	}

	search();
})();
]]#
