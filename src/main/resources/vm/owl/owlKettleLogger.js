/* Kettle 转换运行记录(首项为"所有任务")与步骤记录(首项为"所有步骤任务") */
var allKettleTask = $allKettleTask.replace("</", "<\/");
var allKettleStepTask = $allKettleStepTask.replace("</", "<\/");
#[[
/* Kettle 日志: 转换日志、步骤日志、日志内容 */
(function () {
	var root = owl.page('Kettle日志');

	// 只有日期时补上时分秒
	function time(v, end) {
		v = v.trim();
		return /^\d{4}-\d{1,2}-\d{1,2}$/.test(v) ? v + (end ? ' 23:59:59' : ' 00:00:00') : v;
	}

	function unique(list, key) {
		var seen = {};
		return list.filter(function (x) {
			var k = key(x);
			if (seen[k]) {
				return false;
			}
			seen[k] = true;
			return true;
		});
	}

	// 转换日志
	owl.add(root, owl.el('h2', {text: '转换日志'}));
	var qTrans = owl.el('select');
	owl.fillSelect(qTrans, allKettleTask.map(function (t) {
		return [owl.fmt(t.idBatch), t.idBatch === '' ? t.transname : t.transname + ' (' + owl.fmt(t.startdate) + ')'];
	}));
	var qStatus = owl.el('input', {type: 'text', size: 8});
	var qFrom = owl.el('input', {type: 'text', size: 18, placeholder: 'yyyy-MM-dd HH:mm:ss'});
	var qTo = owl.el('input', {type: 'text', size: 18, placeholder: 'yyyy-MM-dd HH:mm:ss'});
	owl.bar(root, ['任务', qTrans, '状态', qStatus, '日志时间从', qFrom, '到', qTo, owl.button('查询', function () {
		trans.reload(true);
	})]);
	var trans = owl.table(root, {
		limit: 15,
		columns: ['ID_BATCH', 'CHANNEL_ID', 'TRANSNAME', 'STATUS', 'ERRORS', 'STARTDATE', 'ENDDATE', 'LOGDATE'].map(function (c) {
			return {name: c, title: c};
		}),
		actions: function (row) {
			return [
				owl.link('日志', function () {
					owl.get('getKettleLogField.ajax', {f: 'OWL.0108', idBatch: row.ID_BATCH, channelId: row.CHANNEL_ID,
							transname: row.TRANSNAME, status: row.STATUS, errors: row.ERRORS, startdate: row.STARTDATE,
							enddate: row.ENDDATE, logdate: row.LOGDATE}, function (text) {
						var dlg = owl.dialog('日志 - ' + row.TRANSNAME + ' #' + row.ID_BATCH);
						owl.add(dlg.body, [owl.el('pre', {className: 'owl', text: owl.fmt(text) || '(无日志内容)'}), owl.button('关闭', dlg.close)]);
					});
				}),
				owl.link('步骤', function () {
					qStep.value = '';
					qBatch.value = row.ID_BATCH;
					steps.reload(true);
				})
			];
		},
		fetch: function (start, limit, done) {
			var p = {f: 'OWL.0108', start: start, limit: limit};
			owl.cond(p, 'f.ID_BATCH:eq', qTrans.value);
			owl.cond(p, 'f.STATUS:eq', qStatus.value);
			if (qFrom.value.trim()) {
				p.LOGDATE_START = time(qFrom.value, false);
			}
			if (qTo.value.trim()) {
				p.LOGDATE_END = time(qTo.value, true);
			}
			owl.get('getKettlelogList.ajax', p, function (r) {
				done(r.KettlelogList);
			});
		}
	});

	// 步骤日志
	owl.add(root, owl.el('h2', {text: '步骤日志'}));
	var stepOptions = unique(allKettleStepTask, function (s) {
		return owl.fmt(s.idBatch) + '|' + owl.fmt(s.stepname);
	});
	var qStep = owl.el('select');
	owl.fillSelect(qStep, stepOptions.map(function (s, i) {
		return [i === 0 && s.idBatch === '' ? '' : String(i), s.idBatch === '' ? s.value : s.value + ' (#' + owl.fmt(s.idBatch) + ')'];
	}));
	var qBatch = owl.el('input', {type: 'text', size: 8});
	owl.bar(root, ['步骤', qStep, '批次', qBatch, owl.button('查询', function () {
		steps.reload(true);
	})]);
	qStep.addEventListener('change', function () {
		qBatch.value = qStep.value === '' ? '' : owl.fmt(stepOptions[qStep.value].idBatch);
	});
	var steps = owl.table(root, {
		limit: 15,
		columns: ['ID_BATCH', 'CHANNEL_ID', 'LOG_DATE', 'TRANSNAME', 'STEPNAME', 'STEP_COPY', 'LINES_READ', 'LINES_WRITTEN',
			'LINES_UPDATED', 'LINES_INPUT', 'LINES_OUTPUT', 'LINES_REJECTED', 'ERRORS'].map(function (c) {
			return {name: c, title: c};
		}),
		fetch: function (start, limit, done) {
			var p = {f: 'OWL.0109', start: start, limit: limit};
			owl.cond(p, 'f.ID_BATCH:eq', qBatch.value);
			if (qStep.value !== '') {
				owl.cond(p, 'f.STEPNAME:eq', stepOptions[qStep.value].stepname);
			}
			owl.get('getKettleSteplogList.ajax', p, function (r) {
				done(r.KettleSteplogList);
			});
		}
	});

	trans.reload(true);
	steps.reload(true);
})();
]]#
