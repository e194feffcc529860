/* OWL 页面公用脚本: 请求、消息、分页列表、表单、对话框 */
var owl = (function () {
	var css = 'body{font:13px sans-serif;margin:12px;color:#222}h2{font-size:17px;margin:4px 0 10px}'
		+ '.owl-bar{margin:6px 0}.owl-bar>*{margin:0 6px 4px 0;vertical-align:middle}'
		+ 'table.owl{border-collapse:collapse;width:100%}table.owl th,table.owl td{border:1px solid #ccc;padding:3px 5px;text-align:left;vertical-align:top}'
		+ 'table.owl th{background:#eef2f6}table.owl tr:hover td{background:#f8fafc}'
		+ '.owl-msg{position:fixed;top:4px;left:50%;transform:translateX(-50%);max-width:80%;padding:5px 12px;border-radius:3px;z-index:20;cursor:pointer}.owl-ok{background:#e6f4e6;color:#165016}.owl-err{background:#fbe6e6;color:#8a1010}'
		+ '.owl-mask{position:fixed;left:0;top:0;right:0;bottom:0;background:rgba(0,0,0,.3);z-index:10}'
		+ '.owl-dlg{position:fixed;left:50%;top:40px;transform:translateX(-50%);max-width:92%;max-height:88%;overflow:auto;background:#fff;border:1px solid #888;padding:10px 14px;z-index:11}'
		+ '.owl-form td{padding:3px 6px;vertical-align:top}.owl-form input[type=text],.owl-form input[type=password],.owl-form select{width:260px}'
		+ '.owl-form textarea{width:420px;height:70px}pre.owl{white-space:pre-wrap;background:#f6f6f6;padding:6px;max-height:480px;overflow:auto}'
		+ '.owl-pager{margin:6px 0}.owl-pager>*{margin-right:8px}';

	function ready() {
		if (!document.getElementById('owl-style')) {
			document.head.appendChild(el('style', {id: 'owl-style', text: css}));
		}
	}

	// 参数编码: 数组展开为同名多值, null/undefined 不发送
	function encode(params) {
		var parts = [];
		for (var k in params) {
			if (!params.hasOwnProperty(k) || params[k] === null || params[k] === undefined) {
				continue;
			}
			var vs = params[k] instanceof Array ? params[k] : [params[k]];
			for (var i = 0; i < vs.length; i++) {
				parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(vs[i]));
			}
		}
		return parts.join('&');
	}

	// 发送请求; body 不为 undefined 时以 JSON 作为请求体, params 拼在地址上
	function request(method, url, params, body, cb) {
		var xhr = new XMLHttpRequest();
		var query = encode(params || {});
		var send = null;
		if (method === 'GET' || body !== undefined) {
			url += (url.indexOf('?') < 0 ? '?' : '&') + query;
		}
		xhr.open(method, url, true);
		if (body !== undefined) {
			xhr.setRequestHeader('Content-Type', 'application/json;charset=UTF-8');
			send = JSON.stringify(body);
		} else if (method === 'POST') {
			xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded;charset=UTF-8');
			send = query;
		}
		xhr.onreadystatechange = function () {
			if (xhr.readyState !== 4) {
				return;
			}
			if (xhr.status < 200 || xhr.status >= 300) {
				msg('请求失败(' + xhr.status + '): ' + url.split('?')[0], true);
				return;
			}
			var data = xhr.responseText;
			try {
				data = data === '' ? null : JSON.parse(data);
			} catch (e) {
				// 非 JSON 时按文本返回
			}
			if (cb) {
				cb(data);
			}
		};
		xhr.send(send);
	}

	function el(tag, attrs, children) {
		var e = document.createElement(tag);
		attrs = attrs || {};
		for (var k in attrs) {
			var v = attrs[k];
			if (v === null || v === undefined) {
				continue;
			}
			if (k === 'text') {
				e.textContent = v;
			} else if (k.indexOf('on') === 0) {
				e.addEventListener(k.substring(2), v);
			} else if (k === 'className' || k === 'value' || k === 'checked' || k === 'disabled') {
				e[k] = v;
			} else {
				e.setAttribute(k, v);
			}
		}
		add(e, children);
		return e;
	}

	function add(parent, children) {
		if (children === null || children === undefined) {
			return parent;
		}
		if (!(children instanceof Array)) {
			children = [children];
		}
		for (var i = 0; i < children.length; i++) {
			var c = children[i];
			if (c === null || c === undefined) {
				continue;
			}
			parent.appendChild(typeof c === 'object' ? c : document.createTextNode(String(c)));
		}
		return parent;
	}

	function button(text, onclick) {
		return el('button', {type: 'button', text: text, onclick: onclick});
	}

	function link(text, onclick) {
		return el('a', {href: 'javascript:void(0)', text: text, onclick: onclick, style: 'margin-right:6px'});
	}

	// 消息区: 页面顶部
	function msg(text, isError) {
		var area = document.getElementById('owl-msg');
		if (!area) {
			// 点击消息即隐藏
			area = el('div', {id: 'owl-msg', title: '点击关闭', onclick: function () {
				area.style.display = 'none';
			}});
			document.body.insertBefore(area, document.body.firstChild);
		}
		area.className = 'owl-msg ' + (isError ? 'owl-err' : 'owl-ok');
		area.innerHTML = '';
		add(area, String(text === null || text === undefined ? '' : text).split(/<br>/i).reduce(function (a, s, i) {
			if (i > 0) {
				a.push(el('br'));
			}
			a.push(s);
			return a;
		}, []));
		area.style.display = text ? '' : 'none';
	}

	// 显示后台返回结果, 答成功时返回 true
	// 支持 {success:'消息'} / {failure:'消息'} / {success:true,message:''} / 文本 / 布尔
	function result(resp, okText, failText) {
		var ok, text;
		if (resp === null || resp === undefined) {
			ok = true;
			text = okText;
		} else if (typeof resp === 'boolean') {
			ok = resp;
			text = ok ? okText : failText;
		} else if (typeof resp === 'object') {
			if (resp.failure !== undefined) {
				ok = false;
				text = resp.failure;
			} else if (typeof resp.success === 'boolean') {
				ok = resp.success;
				text = resp.message || (ok ? okText : failText);
			} else {
				ok = resp.success !== undefined;
				text = ok ? resp.success : failText;
			}
		} else {
			text = String(resp);
			ok = !/失败|异常|Exception|Error/i.test(text);
		}
		msg(text || (ok ? '操作成功' : '操作失败'), !ok);
		return ok;
	}

	function confirmDo(text, fn) {
		if (window.confirm(text)) {
			fn();
		}
	}

	// 标题与工具条
	function page(title) {
		ready();
		document.title = title;
		var root = el('div');
		add(root, el('h2', {text: title}));
		document.body.appendChild(root);
		return root;
	}

	function bar(parent, children) {
		return add(parent, el('div', {className: 'owl-bar'}, children));
	}

	// 值格式: 数字时间戳转为日期时间, 空值为空串
	function fmt(v) {
		if (v === null || v === undefined) {
			return '';
		}
		if (typeof v === 'number' && v > 100000000000) {
			var d = new Date(v);
			return date(d) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds());
		}
		return String(v);
	}

	function pad(n) {
		return n < 10 ? '0' + n : '' + n;
	}

	function date(d) {
		return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
	}

	// 今天加 offset 天, yyyy-MM-dd
	function today(offset) {
		var d = new Date();
		d.setDate(d.getDate() + (offset || 0));
		return date(d);
	}

	// [{id, name}, ...] 转为选项 [[值, 显示], ...]
	function options(list) {
		return list.map(function (o) {
			return [o.id, o.name];
		});
	}

	function fillSelect(select, opts, value) {
		select.innerHTML = '';
		for (var i = 0; i < opts.length; i++) {
			select.appendChild(el('option', {value: fmt(opts[i][0]), text: fmt(opts[i][1])}));
		}
		if (value !== undefined && value !== null) {
			choose(select, fmt(value));
		}
	}

	// 选中值, 没有该选项时补上; 空值又没有空选项时选第一项
	function choose(select, value) {
		if (value !== '' && !Array.prototype.some.call(select.options, function (o) {
			return o.value === value;
		})) {
			select.appendChild(el('option', {value: value, text: value}));
		}
		select.value = value;
		if (select.selectedIndex < 0) {
			select.selectedIndex = 0;
		}
	}

	/*
	 * 分页列表
	 * opts.columns: [{name, title, render(row) 返回文本或节点, html: 值按 HTML 显示}]
	 * opts.fetch(start, limit, done): done(rows, total), 没有 total 时按本页条数判断下一页
	 * opts.check: 每行一个勾选框; opts.actions(row): 返回行内按钮数组
	 */
	function table(parent, opts) {
		var limit = opts.limit || 20;
		var start = 0;
		var rows = [];
		var checks = [];
		var tbl = el('table', {className: 'owl'});
		var info = el('span');
		var prev = button('上一页', function () {
			start = Math.max(0, start - limit);
			load();
		});
		var next = button('下一页', function () {
			start += limit;
			load();
		});
		add(parent, [tbl, el('div', {className: 'owl-pager'}, [prev, next, info])]);

		function head() {
			var tr = el('tr');
			if (opts.check) {
				var all = el('input', {type: 'checkbox', onclick: function () {
					for (var i = 0; i < checks.length; i++) {
						checks[i].checked = all.checked;
					}
				}});
				tr.appendChild(el('th', {}, all));
			}
			opts.columns.forEach(function (c) {
				tr.appendChild(el('th', {text: c.title}));
			});
			if (opts.actions) {
				tr.appendChild(el('th', {text: '操作'}));
			}
			return tr;
		}

		function render(list, total) {
			rows = list || [];
			checks = [];
			tbl.innerHTML = '';
			tbl.appendChild(head());
			rows.forEach(function (row) {
				var tr = el('tr');
				if (opts.check) {
					var cb = el('input', {type: 'checkbox'});
					checks.push(cb);
					tr.appendChild(el('td', {}, cb));
				}
				opts.columns.forEach(function (c) {
					var v = c.render ? c.render(row) : row[c.name];
					var td = el('td');
					if (v !== null && typeof v === 'object') {
						add(td, v);
					} else if (c.html) {
						td.innerHTML = fmt(v);
					} else {
						td.textContent = fmt(v);
					}
					tr.appendChild(td);
				});
				if (opts.actions) {
					tr.appendChild(el('td', {}, opts.actions(row)));
				}
				tbl.appendChild(tr);
			});
			if (rows.length === 0) {
				tbl.appendChild(el('tr', {}, el('td', {colspan: opts.columns.length + 2, text: '没有数据'})));
			}
			var hasTotal = typeof total === 'number';
			prev.disabled = start === 0;
			next.disabled = hasTotal ? start + limit >= total : rows.length < limit;
			info.textContent = '第 ' + (rows.length ? start + 1 : 0) + ' - ' + (start + rows.length) + ' 条'
				+ (hasTotal ? ', 共 ' + total + ' 条' : '');
		}

		function load() {
			opts.fetch(start, limit, render);
		}

		return {
			// 重新加载, first 为真时回到第一页
			reload: function (first) {
				if (first) {
					start = 0;
				}
				load();
			},
			checked: function () {
				return rows.filter(function (r, i) {
					return checks[i] && checks[i].checked;
				});
			}
		};
	}

	/*
	 * 表单
	 * fields: [{name, title, type: text|password|textarea|select, options: [[值, 显示]], readonly, list: datalist 编号, after: 输入框后的节点}]
	 * opts.omitEmpty: 取值时不带空值(后台得到 null)
	 */
	function form(parent, fields, opts) {
		opts = opts || {};
		var inputs = {};
		var tbl = el('table', {className: 'owl-form'});
		fields.forEach(function (f) {
			var input;
			if (f.type === 'textarea') {
				input = el('textarea', {name: f.name});
			} else if (f.type === 'select') {
				input = el('select', {name: f.name});
				fillSelect(input, f.options || []);
			} else {
				input = el('input', {type: f.type || 'text', name: f.name, list: f.list});
			}
			if (f.readonly) {
				input.readOnly = true;
			}
			inputs[f.name] = input;
			tbl.appendChild(el('tr', {}, [el('td', {text: f.title}), el('td', {}, [input, f.after || null])]));
		});
		add(parent, tbl);
		return {
			input: function (name) {
				return inputs[name];
			},
			get: function () {
				var v = {};
				for (var k in inputs) {
					var s = inputs[k].value;
					if (opts.omitEmpty && s === '') {
						continue;
					}
					v[k] = s;
				}
				return v;
			},
			set: function (obj) {
				for (var k in inputs) {
					var s = obj && obj[k] !== undefined && obj[k] !== null ? fmt(obj[k]) : '';
					if (inputs[k].tagName === 'SELECT') {
						choose(inputs[k], s);
					} else {
						inputs[k].value = s;
					}
				}
			}
		};
	}

	// 对话框: 返回 {body, close}
	function dialog(title) {
		ready();
		var mask = el('div', {className: 'owl-mask'});
		var body = el('div');
		var dlg = el('div', {className: 'owl-dlg'}, [el('h2', {text: title}), body]);
		function close() {
			if (mask.parentNode) {
				document.body.removeChild(mask);
				document.body.removeChild(dlg);
			}
		}
		mask.addEventListener('click', close);
		document.body.appendChild(mask);
		document.body.appendChild(dlg);
		return {body: body, close: close};
	}

	// 条件参数: 值非空时放入 f.<列>:<操作>(like 由后台两侧加 %)
	function cond(params, key, value) {
		if (value !== null && value !== undefined && String(value).trim() !== '') {
			params[key] = String(value).trim();
		}
		return params;
	}

	return {
		get: function (url, params, cb) {
			request('GET', url, params, undefined, cb);
		},
		post: function (url, params, cb) {
			request('POST', url, params, undefined, cb);
		},
		postJson: function (url, params, body, cb) {
			request('POST', url, params, body, cb);
		},
		el: el,
		add: add,
		button: button,
		link: link,
		msg: msg,
		result: result,
		confirm: confirmDo,
		page: page,
		bar: bar,
		fmt: fmt,
		today: today,
		options: options,
		fillSelect: fillSelect,
		table: table,
		form: form,
		dialog: dialog,
		cond: cond
	};
})();
