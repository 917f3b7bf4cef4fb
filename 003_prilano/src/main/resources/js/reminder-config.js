/* Due date reminders of one wiki page (reminder-config.action?pageId=): lists the page's page and column reminders,
   adds, edits, switches and deletes them, and sets the reminder marks of the table rows, via the dueDateReminder REST. */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, button = P.button, root, T, pageId;
    var form = null; // reminder being added or edited

    // Replace {0}, {1}, ... of a text
    function fmt(text) {
        var args = arguments;
        return text.replace(/\{(\d)\}/g, function (m, i) { return args[+i + 1]; });
    }

    function box(cls) { return root.querySelector('.' + cls); }

    function showError(msg) { P.showError(root, msg); }

    function fail(e) { showError(e && e.message ? e.message : String(e)); }

    function api(method, path, body) { return P.api(root, method, path, body); }

    function userLabel(u) { return u.displayName || u.username || u.userKey; }

    function ruleText(r) {
        if (r.type === 0) { return T.textOnDueDate; }
        var unit = [T.textDays, T.textWeeks, T.textMonths][r.advanceRemindType - 1] || '';
        return r.advanceRemind + ' ' + unit + ' ' + T.textBefore + (r.appointedDay ? ', ' + T.textOnDays + ' ' + r.appointedDay : '')
            + (r.enableRepeat ? ', ' + T.textRepeat + ' ' + (r.apartTime || 1) + ' ' + unit : '');
    }

    // ---- reminder list and warnings ----
    function load() {
        var q = '?pageId=' + encodeURIComponent(pageId);
        return Promise.all([
            api('GET', 'content/getPageConfigList' + q),
            api('GET', 'content/getPageConfig' + q),
            api('GET', 'content/getAbnormalTableTh' + q),
            api('POST', 'content/getPageConfigColumn', { pageId: pageId })
        ]).then(function (r) {
            renderWarnings(r[2], r[3]);
            var configs = (r[0] || []).concat(r[1] || []);
            var keys = [];
            configs.forEach(function (c) {
                ((c.userGroupsSelected && c.userGroupsSelected.user) || []).forEach(function (k) { if (keys.indexOf(k) < 0) { keys.push(k); } });
            });
            return (keys.length ? api('POST', 'user/getUsersByKeys', { keys: keys.join(',') }) : Promise.resolve([])).then(function (users) {
                renderList(configs, users || []);
            });
        }).catch(fail);
    }

    // Reminder columns missing from the tables, and columns with cells that are no date
    function renderWarnings(missing, columns) {
        var msgs = missing ? [fmt(T.textMissingColumns, missing)] : [];
        Object.keys((columns && columns.errorThListMap) || {}).forEach(function (table) {
            columns.errorThListMap[table].forEach(function (th) {
                if (th.tdErrorCount) { msgs.push(fmt(T.textCellsNoDate, th.text, th.tdErrorCount)); }
            });
        });
        var w = box('warnings');
        w.innerHTML = '';
        w.style.display = msgs.length ? '' : 'none';
        msgs.forEach(function (m) { w.appendChild(el('p', {}, [m])); });
    }

    function receiversText(c, users) {
        var crowd = JSON.parse(c.receiveCrowd || '{}'), parts = [];
        if (crowd.creator == 1) { parts.push(T.textCreator); }
        if (crowd.mender == 1) { parts.push(T.textMender); }
        if (crowd.follower == 1) { parts.push(T.textFollower); }
        if (crowd.userColumns == 1) { parts = parts.concat(c.userColumnsSelected || []); }
        if (crowd.otherUsers == 1 && c.userGroupsSelected) {
            (c.userGroupsSelected.user || []).forEach(function (k) {
                var u = users.filter(function (x) { return x.userKey === k; })[0];
                parts.push(u ? userLabel(u) : k);
            });
            (c.userGroupsSelected.group || []).forEach(function (g) { parts.push(T.textGroup + ' ' + g); });
        }
        return parts.join(', ');
    }

    function renderList(configs, users) {
        var list = box('config-list');
        list.innerHTML = '';
        if (!configs.length) { list.appendChild(el('p', {}, [T.textEmpty])); return; }
        list.appendChild(el('table', { 'class': 'aui' }, [
            el('thead', {}, [el('tr', {}, [T.textTarget, T.textTime, T.textRules, T.textReceivers, T.textStatus, T.textActions].map(function (h) {
                return el('th', {}, [h]);
            }))]),
            el('tbody', {}, configs.map(function (c) {
                var column = c.targetType === 'column';
                return el('tr', {}, [
                    el('td', {}, [column ? T.textTypeColumn + ': ' + c.pageTargets + ' (' + c.dateTimeFormat + ')' : T.textTypePage + ': ' + c.remindDate]),
                    el('td', {}, [c.reminderTime]),
                    el('td', {}, [(c.remindRuleBeanList || []).map(ruleText).concat(c.enableAfterExpiration === 1 ? [T.textAfter] : []).join('; ')]),
                    el('td', {}, [receiversText(c, users)]),
                    el('td', {}, [c.enable === 1 ? T.textOn : T.textOff]),
                    el('td', {}, c.permission === 1 ? [
                        button(T.textEdit, function () { openForm(c.id); }), ' ',
                        button(c.enable === 1 ? T.textSwitchOff : T.textSwitchOn, function () { switchEnable(c); }), ' ',
                        button(T.textDelete, function () { deleteConfig(c); }),
                        column ? ' ' : null,
                        column ? button(T.textRows, function () { openRows(c); }) : null
                    ] : [])
                ]);
            }))
        ]));
    }

    function switchEnable(c) {
        showError('');
        api('PUT', 'content/updateEnable', { id: c.id, pageId: c.pageId, pageTargets: c.pageTargets || '', enable: c.enable === 1 ? 0 : 1 })
            .then(load).catch(fail);
    }

    function deleteConfig(c) {
        showError('');
        if (!window.confirm(T.textConfirmDelete)) { return; }
        api('DELETE', 'content/deletePageConfig/' + c.id).then(function () {
            box('rows').innerHTML = '';
            return load();
        }).catch(fail);
    }

    // ---- add / edit form ----
    function openForm(id) {
        showError('');
        var get = id ? api('GET', 'content/getContentConfigById/' + id) : Promise.resolve(null);
        get.then(function (c) {
            c = c || { targetType: 'column', remindDate: new Date().toISOString().substring(0, 10), reminderTime: '09:00', ruleCheckouts: '',
                receiveCrowd: '{"creator":1,"mender":0,"follower":0,"otherUsers":0,"userColumns":0}', enableAfterExpiration: 0,
                userColumnsSelected: [], userGroupsSelected: { user: [], group: [] } };
            c.laterEveryNumber = c.laterEveryNumber || 1;
            c.laterEveryType = c.laterEveryType || 1;
            var selected = c.userGroupsSelected || {};
            return Promise.all([
                api('GET', 'remindRule/getRemindRule' + (id ? '?pageConfigId=' + id : '')),
                api('GET', 'content/' + pageId + '/tables/columns' + (c.pageTargets ? '?pageTargets=' + encodeURIComponent(c.pageTargets) : '')),
                api('GET', 'content/' + pageId + '/tables/userColumns'),
                (selected.user || []).length ? api('POST', 'user/getUsersByKeys', { keys: selected.user.join(',') }) : Promise.resolve([])
            ]).then(function (r) {
                form = {
                    c: c, crowd: JSON.parse(c.receiveCrowd || '{}'), rules: r[0] || [], ruleIds: (c.ruleCheckouts || '').split(',').filter(Boolean),
                    columns: (r[1] && r[1].columnResults) || [], userColumns: (r[2] && r[2].columnResults) || [],
                    users: r[3] || [], groups: (selected.group || []).slice(), userColumnsSelected: (c.userColumnsSelected || []).slice(),
                    newRule: { advanceRemind: 1, advanceRemindType: 1, appointedDay: '', enableRepeat: 0, apartTime: 1 }, noFormat: false,
                    ui: { results: el('div', { 'class': 'search-results' }), search: el('input', { type: 'text', 'class': 'text', placeholder: T.textSearch }), preview: el('ul', { 'class': 'preview' }) }
                };
                renderForm();
            });
        }).catch(fail);
    }

    function closeForm() { form = null; box('config-form').innerHTML = ''; }

    // Form inputs bound to a property of an object; numbers stay numbers
    function input(obj, prop, type, attrs) {
        var a = { type: type || 'text', 'class': 'text', value: obj[prop] === null || obj[prop] === undefined ? '' : obj[prop],
            oninput: function (e) { obj[prop] = typeof obj[prop] === 'number' ? Number(e.target.value) : e.target.value; } };
        Object.keys(attrs || {}).forEach(function (k) { a[k] = attrs[k]; });
        return el('input', a);
    }

    function check(checked, label, onchange) {
        return el('label', {}, [el('input', { type: 'checkbox', checked: checked, onchange: function (e) { onchange(e.target.checked); } }), ' ' + label]);
    }

    function select(obj, prop, options, onchange) {
        return el('select', { onchange: function (e) { obj[prop] = typeof obj[prop] === 'number' ? Number(e.target.value) : e.target.value; if (onchange) { onchange(); } } },
            options.map(function (o) { return el('option', { value: String(o[0]), selected: String(obj[prop]) === String(o[0]) }, [o[1]]); }));
    }

    function field(label, children) {
        return el('div', { 'class': 'field-group' }, [el('label', {}, [label])].concat(children));
    }

    function toggle(list, item, on) {
        var i = list.indexOf(item);
        if (on && i < 0) { list.push(item); } else if (!on && i >= 0) { list.splice(i, 1); }
    }

    function units() { return [[1, T.textDays], [2, T.textWeeks], [3, T.textMonths]]; }

    function renderForm() {
        var c = form.c, column = c.targetType === 'column', crowd = form.crowd, nr = form.newRule;
        var f = box('config-form');
        f.innerHTML = '';
        f.appendChild(el('form', { 'class': 'aui', onsubmit: function (e) { e.preventDefault(); save(); } }, [
            el('h2', {}, [c.id ? T.textEdit : T.textAdd]),
            field(T.textTarget, [select(c, 'targetType', [['column', T.textTypeColumn], ['page', T.textTypePage]], renderForm)]),
            column ? field(T.textTypeColumn, [select(c, 'pageTargets', [['', '-']].concat(form.columns.map(function (t) {
                return [t.columnName, t.columnName + (t.alreadyConfigured ? ' (' + T.textHasReminder + ')' : '')];
            })), columnFormat)]) : null,
            column ? field(T.textFormat, [input(c, 'dateTimeFormat'), form.noFormat ? el('div', { 'class': 'warning' }, [T.textNoFormat]) : null]) : null,
            field(column ? T.textPreviewDate : T.textDueDate, [input(c, 'remindDate', 'date')]),
            field(T.textTime, [input(c, 'reminderTime', 'time')]),
            el('h3', {}, [T.textRules]),
            el('ul', {}, form.rules.map(function (r) {
                return el('li', {}, [check(form.ruleIds.indexOf(String(r.id)) >= 0, ruleText(r), function (on) { toggle(form.ruleIds, String(r.id), on); }),
                    r.type === 1 ? ' ' : null, r.type === 1 ? button(T.textDelete, function () { deleteRule(r); }, 'aui-button-link') : null]);
            })),
            el('div', {}, [input(nr, 'advanceRemind', 'number', { min: 0, style: 'width:4em' }), ' ', select(nr, 'advanceRemindType', units()),
                ' ' + T.textBefore + ', ' + T.textOnDays + ' ', input(nr, 'appointedDay', 'text', { title: T.textDaysHint, placeholder: T.textDaysHint }), ' ',
                check(nr.enableRepeat === 1, T.textRepeat, function (on) { nr.enableRepeat = on ? 1 : 0; }), ' ',
                input(nr, 'apartTime', 'number', { min: 1, style: 'width:4em' }), ' ', button(T.textAddRule, addRule)]),
            el('div', {}, [check(c.enableAfterExpiration === 1, T.textAfter, function (on) { c.enableAfterExpiration = on ? 1 : 0; }), ' ' + T.textEvery + ' ',
                input(c, 'laterEveryNumber', 'number', { min: 1, style: 'width:4em' }), ' ', select(c, 'laterEveryType', units()),
                ' ' + T.textOnDays + ' ', input(c, 'laterReminderDays', 'text', { title: T.textDaysHint, placeholder: T.textDaysHint }),
                ' ' + T.textUntil + ' ', input(c, 'laterDeadline', 'text', { title: T.textUntilHint, placeholder: T.textUntilHint })]),
            el('h3', {}, [T.textReceivers]),
            el('div', {}, ['creator', 'mender', 'follower'].map(function (k) {
                return check(crowd[k] == 1, T['text' + k.charAt(0).toUpperCase() + k.substring(1)], function (on) { crowd[k] = on ? 1 : 0; });
            })),
            el('div', {}, [check(crowd.userColumns == 1, T.textUserColumns + ':', function (on) { crowd.userColumns = on ? 1 : 0; })].concat(form.userColumns.map(function (t) {
                return check(form.userColumnsSelected.indexOf(t.columnName) >= 0, t.columnName, function (on) { toggle(form.userColumnsSelected, t.columnName, on); });
            }))),
            el('div', {}, [check(crowd.otherUsers == 1, T.textOtherUsers + ':', function (on) { crowd.otherUsers = on ? 1 : 0; })]),
            el('ul', {}, form.users.map(function (u) {
                return el('li', {}, [userLabel(u) + ' ', button(T.textRemove, function () { form.users.splice(form.users.indexOf(u), 1); renderForm(); }, 'aui-button-link')]);
            }).concat(form.groups.map(function (g) {
                return el('li', {}, [T.textGroup + ' ' + g + ' ', button(T.textRemove, function () { form.groups.splice(form.groups.indexOf(g), 1); renderForm(); }, 'aui-button-link')]);
            }))),
            el('div', {}, [form.ui.search, ' ', button(T.textSearch, searchReceivers)]),
            form.ui.results,
            field(T.textRemarks, [el('textarea', { 'class': 'textarea', oninput: function (e) { c.remarks = e.target.value; } }, [c.remarks || ''])]),
            el('div', {}, [button(T.textPreview, preview)]),
            form.ui.preview,
            el('div', { 'class': 'buttons' }, [
                el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textSave]), ' ',
                button(T.textCancel, closeForm, 'aui-button-link')
            ])
        ]));
    }

    // The date format of the chosen column
    function columnFormat() {
        if (!form.c.pageTargets) { return; }
        api('GET', 'content/' + pageId + '/tables/getColumnsFormat/' + encodeURIComponent(form.c.pageTargets)).then(function (d) {
            form.c.dateTimeFormat = (d && d.format) || '';
            form.noFormat = !form.c.dateTimeFormat;
            renderForm();
        }).catch(fail);
    }

    function addRule() {
        showError('');
        api('POST', 'remindRule/addRemindRule', form.newRule).then(function (r) {
            // an equal rule comes back as the existing one
            if (!form.rules.some(function (x) { return x.id === r.id; })) { form.rules.push(r); }
            toggle(form.ruleIds, String(r.id), true);
            renderForm();
        }).catch(fail);
    }

    function deleteRule(r) {
        showError('');
        api('DELETE', 'remindRule/deleteRemindRule/' + (form.c.id || 0) + '/' + r.id).then(function () {
            form.rules.splice(form.rules.indexOf(r), 1);
            toggle(form.ruleIds, String(r.id), false);
            renderForm();
        }).catch(fail);
    }

    // Users and groups matching the search; clicking one adds it to the receivers
    function searchReceivers() {
        showError('');
        api('POST', 'user/getUserAndGroup', { q: form.ui.search.value, value: '' }).then(function (d) {
            var results = form.ui.results;
            results.innerHTML = '';
            (d.user || []).forEach(function (u) {
                if (form.users.some(function (x) { return x.userKey === u.userKey; })) { return; }
                results.appendChild(button('+ ' + userLabel(u), function () { form.users.push(u); results.innerHTML = ''; renderForm(); }));
            });
            (d.group || []).forEach(function (g) {
                if (form.groups.indexOf(g) >= 0) { return; }
                results.appendChild(button('+ ' + T.textGroup + ' ' + g, function () { form.groups.push(g); results.innerHTML = ''; renderForm(); }));
            });
        }).catch(fail);
    }

    // The reminder as the REST takes it (receiveCrowd is JSON text)
    function body() {
        var c = form.c, b = {};
        ['id', 'targetType', 'dateTimeFormat', 'remindDate', 'reminderTime', 'enableAfterExpiration', 'laterEveryNumber', 'laterEveryType',
            'laterReminderDays', 'laterDeadline', 'remarks'].forEach(function (k) { b[k] = c[k]; });
        b.pageId = Number(pageId);
        b.pageTargets = c.targetType === 'column' ? c.pageTargets : '';
        b.ruleCheckouts = form.ruleIds.join(',');
        b.receiveCrowd = JSON.stringify(form.crowd);
        b.userColumnsSelected = form.userColumnsSelected;
        b.userGroupsSelected = { user: form.users.map(function (u) { return u.userKey; }), group: form.groups };
        return b;
    }

    function preview() {
        showError('');
        api('POST', 'remindRule/remindDates', body()).then(function (dates) {
            var ul = form.ui.preview;
            ul.innerHTML = '';
            (dates || []).forEach(function (d) {
                ul.appendChild(el('li', {}, [d.dateTime + (d.status === 1 ? ' (' + T.textNext + ')' : d.status === 2 ? ' (' + T.textPast + ')' : '')]));
            });
        }).catch(fail);
    }

    function save() {
        showError('');
        var b = body();
        // the fields the REST requires (ContentConfigBean.checkRequires and the date it converts)
        if (!b.ruleCheckouts || !b.reminderTime || !b.remindDate) { showError(T.textRequired); return; }
        (b.id ? api('PUT', 'content/updateContentConfig', b) : api('POST', 'content/addConfig', b))
            .then(function () { closeForm(); return load(); }).catch(fail);
    }

    // ---- rows of a column reminder and their reminder marks ----
    function openRows(c) {
        showError('');
        api('POST', 'content/restoreTable/' + c.id).then(function (tables) {
            // only the tables holding the reminder's column, in page order, as saveTable counts them
            tables = (tables || []).filter(function (t) { return (t.rowTh || []).some(function (h) { return h.configColumn === 1; }); });
            var rows = box('rows');
            rows.innerHTML = '';
            rows.appendChild(el('h2', {}, [T.textRows + ': ' + c.pageTargets]));
            tables.forEach(function (t) {
                var cols = t.rowTh.filter(function (h) { return h.render === 0; });
                rows.appendChild(el('table', { 'class': 'aui' }, [
                    el('thead', {}, [el('tr', {}, cols.map(function (h) { return el('th', {}, [h.title]); })
                        .concat([el('th', {}, [T.textDueRemind]), el('th', {}, [T.textAfter])]))]),
                    el('tbody', {}, t.rowDataList.map(function (row) {
                        return el('tr', {}, cols.map(function (h) {
                            var warn = h.configColumn === 1 && row.isWarningIcon === 1;
                            return el('td', warn ? { 'class': 'warning', title: T.textNoDate } : {}, [(warn ? '\u26a0 ' : '') + (row[h.dataIndex] || '')]);
                        }).concat(['expireRemind', 'expireLater'].map(function (k) {
                            return el('td', {}, [el('input', { type: 'checkbox', checked: row[k] === 1, onchange: function (e) { row[k] = e.target.checked ? 1 : 0; } })]);
                        })));
                    }))
                ]));
            });
            var msg = el('span', { 'class': 'saved' });
            rows.appendChild(el('div', { 'class': 'buttons' }, [button(T.textSaveMarks, function () {
                showError('');
                api('POST', 'content/saveTable', { pid: String(c.id), tableDataBase: tables.map(function (t) {
                    return { rowDataList: t.rowDataList.map(function (r) { return { expireRemind: r.expireRemind, expireLater: r.expireLater }; }) };
                }) }).then(function () { msg.textContent = T.textSaved; }).catch(fail);
            }, 'aui-button-primary'), ' ', msg]));
        }).catch(fail);
    }

    function init() {
        root = document.getElementById('due-reminder-reminder-config');
        if (!root) { return; }
        T = root.dataset;
        pageId = new URLSearchParams(window.location.search).get('pageId');
        root.innerHTML = '';
        ['error aui-message aui-message-error', 'warnings aui-message aui-message-warning', 'config-list', 'config-form', 'rows'].forEach(function (cls) {
            root.appendChild(el('div', { 'class': cls }));
        });
        box('error').setAttribute('role', 'alert');
        showError('');
        box('warnings').style.display = 'none';
        if (!pageId) { showError(T.textNoPage); return; }
        root.insertBefore(button(T.textAdd, function () { openForm(); }, 'aui-button-primary'), box('config-list'));
        load();
    }

    P.ready(init);
})();
