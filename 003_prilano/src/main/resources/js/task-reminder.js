/* Task reminder page of the Date Reminder plug-in: task schemes (create, delete), their spaces and their
   reminder settings (tasks, days, time), and the default settings, via the taskReminder and space REST. */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, button = P.button, root, T, timeZone = '';

    function showError(msg) { P.showError(root, msg); }

    function fail(e) { showError(e && e.message ? e.message : String(e)); }

    function api(method, path, body) { return P.api(root, method, path, body); }

    function spaceLabel(s) { return s.name + ' (' + s.key + ')'; }

    // ---- scheme list ----
    function loadList() {
        return api('POST', 'taskReminder/getAll', []).then(function (schemes) {
            var list = root.querySelector('.scheme-list');
            list.innerHTML = '';
            var rows = [el('tr', {}, [el('td', { colspan: '4' }, [T.textDefaultScheme]),
                el('td', {}, [button(T.textSettings, function () { openScheme(null); })])])];
            (schemes || []).forEach(function (s) {
                rows.push(el('tr', {}, [
                    el('td', {}, [s.name]),
                    el('td', {}, [s.description || '']),
                    el('td', {}, [(s.spaceBeans || []).map(spaceLabel).join(', ')]),
                    el('td', {}, [s.creator ? (s.creator.displayName || s.creator.username || '') : '']),
                    el('td', {}, [button(T.textSettings, function () { openScheme(s.id); }), ' ',
                        button(T.textDelete, function () { deleteScheme(s); })])
                ]));
            });
            list.appendChild(el('table', { 'class': 'aui' }, [
                el('thead', {}, [el('tr', {}, [T.textName, T.textDescription, T.textSpaces, T.textCreator, T.textActions].map(function (h) {
                    return el('th', {}, [h]);
                }))]),
                el('tbody', {}, rows)
            ]));
        }).catch(fail);
    }

    function createScheme() {
        var name = root.querySelector('.new-name'), desc = root.querySelector('.new-desc');
        showError('');
        if (!name.value.trim()) { showError(T.textNameRequired); return; }
        api('POST', 'taskReminder/saveConfigScheme', { name: name.value.trim(), description: desc.value }).then(function (s) {
            name.value = ''; desc.value = '';
            return loadList().then(function () { openScheme(s.id); });
        }).catch(fail);
    }

    function deleteScheme(s) {
        showError('');
        if (!window.confirm(T.textConfirmDelete + ' ' + s.name + '?')) { return; }
        api('DELETE', 'taskReminder/deleteScheme/' + encodeURIComponent(s.id)).then(function () {
            var detail = root.querySelector('.scheme-detail');
            if (String(detail.dataset.id) === String(s.id)) { detail.innerHTML = ''; detail.dataset.id = ''; }
            return loadList();
        }).catch(fail);
    }

    // ---- one scheme (id null: the default settings) ----
    function openScheme(id) {
        showError('');
        var scheme = id === null ? Promise.resolve(null) : api('GET', 'taskReminder/getScheme?id=' + encodeURIComponent(id));
        scheme.then(function (s) {
            var config = s ? api('GET', 'taskReminder/getTaskConfig?configId=' + encodeURIComponent(s.taskConfig.id))
                : api('GET', 'taskReminder/getDefaultConfig');
            return config.then(function (c) { renderScheme(s, c); });
        }).catch(fail);
    }

    function renderScheme(s, c) {
        var box = root.querySelector('.scheme-detail');
        box.innerHTML = '';
        box.dataset.id = s ? s.id : '';
        box.appendChild(el('h2', {}, [s ? s.name : T.textDefaultScheme]));
        if (s) { box.appendChild(spacesPart(s)); }
        box.appendChild(settingsForm(s, c));
    }

    // Linked spaces (each can be unlinked) and a search to link more
    function spacesPart(s) {
        var results = el('div', { 'class': 'space-results' });
        var q = el('input', { type: 'text', 'class': 'text', placeholder: T.textSearch });
        function search() {
            api('POST', 'space/getSpaces', { q: q.value, excludeSpaceKeys: s.spaces }).then(function (spaces) {
                results.innerHTML = '';
                (spaces || []).forEach(function (sp) {
                    results.appendChild(el('label', {}, [el('input', { type: 'checkbox', value: sp.key }), ' ' + spaceLabel(sp)]));
                    results.appendChild(el('br'));
                });
            }).catch(fail);
        }
        function done() { loadList(); openScheme(s.id); }
        return el('div', { 'class': 'scheme-spaces' }, [
            el('h3', {}, [T.textSpaces]),
            s.spaceBeans.length ? el('ul', {}, s.spaceBeans.map(function (sp) {
                return el('li', {}, [spaceLabel(sp) + ' ', button(T.textUnlink, function () {
                    showError('');
                    api('POST', 'taskReminder/disassociateSpace', { id: s.id, spaces: [sp.key] }).then(done).catch(fail);
                })]);
            })) : el('p', {}, [T.textNoSpace]),
            el('div', {}, [q, ' ', button(T.textSearch, search)]),
            results,
            button(T.textLink, function () {
                showError('');
                var keys = [].map.call(results.querySelectorAll('input:checked'), function (i) { return i.value; });
                api('POST', 'taskReminder/associativeSpace', { id: s.id, spaces: keys }).then(done).catch(fail);
            })
        ]);
    }

    // Reminder settings: which tasks, how often, on which days, at what time
    function settingsForm(s, c) {
        var notice = el('span', { 'class': 'saved' });
        var r = c.taskReminder || {}, t = c.taskReminderTime || { everyNumber: 1, everyType: 1, reminderTime: '08:00', reminderDays: [] };
        var days = t.reminderDays || [];
        function check(name, checked) { return el('input', { type: 'checkbox', name: name, checked: !!checked }); }
        // "Tasks due within {0} days" gets the days input in place of {0}
        var within = T.textDueWithin.split('{0}');
        // "Due in more than {0} days" follows the days of "due within {0} days"
        var other = el('span');
        function otherText() { other.textContent = T.textOther.replace('{0}', dueDays.value); }
        var dueDays = el('input', { type: 'number', min: '1', name: 'dueWithinDays', value: String(r.dueWithinDays || 7), style: 'width:4em', oninput: otherText });
        otherText();
        var type = el('select', { name: 'everyType' }, [[1, T.textDay], [2, T.textWeek], [3, T.textMonth]].map(function (o) {
            return el('option', { value: String(o[0]), selected: o[0] === t.everyType }, [o[1]]);
        }));
        var week = el('span', { 'class': 'week-days' }, T.textWeekdays.split(',').map(function (d, i) {
            return el('label', {}, [el('input', { type: 'checkbox', value: String(i + 1), checked: t.everyType === 2 && days.indexOf(i + 1) >= 0 }), ' ' + d + ' ']);
        }));
        var month = el('input', { type: 'text', 'class': 'text month-days', value: t.everyType === 3 ? days.join(',') : '', placeholder: T.textMonthDays });
        function showDays() { week.style.display = type.value === '2' ? '' : 'none'; month.style.display = type.value === '3' ? '' : 'none'; }
        type.addEventListener('change', showDays);
        showDays();
        var form = el('form', { 'class': 'aui settings', onsubmit: function (e) { e.preventDefault(); save(); } }, [
            el('h3', {}, [T.textSettings]),
            el('fieldset', {}, [el('legend', {}, [T.textTasks]),
                el('label', {}, [check('expiredTasks', r.expiredTasks), ' ' + T.textOverdue]), el('br'),
                el('label', {}, [check('dueWithinTasks', r.dueWithinTasks), ' ' + within[0], dueDays, within[1] || '']), el('br'),
                el('label', {}, [check('otherTasks', r.otherTasks), ' ', other]), el('br'),
                el('label', {}, [check('notDueDateTasks', r.notDueDateTasks), ' ' + T.textNoDueDate])]),
            el('div', { 'class': 'field-group' }, [T.textEvery + ' ',
                el('input', { type: 'number', min: '1', name: 'everyNumber', value: String(t.everyNumber || 1), style: 'width:4em' }), ' ', type]),
            el('div', { 'class': 'field-group' }, [T.textDays + ' ', week, month]),
            el('div', { 'class': 'field-group' }, [T.textTime + ' ', el('input', { type: 'time', name: 'reminderTime', value: t.reminderTime || '08:00' }),
                ' ' + T.textTimeZone + ' ' + timeZone]),
            el('p', {}, [T.textChannels]),
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textSave]), ' ', notice
        ]);
        function save() {
            showError('');
            notice.textContent = '';
            var f = form.elements, everyType = Number(type.value);
            var picked = everyType === 2 ? [].map.call(week.querySelectorAll('input:checked'), function (i) { return Number(i.value); })
                : everyType === 3 ? month.value.split(',').map(function (d) { return Number(d.trim()); }).filter(function (d) { return d > 0; }) : [];
            api('POST', 'taskReminder/savaConfig', {
                id: c.id,
                taskReminder: { expiredTasks: f.expiredTasks.checked, dueWithinTasks: f.dueWithinTasks.checked, dueWithinDays: Number(dueDays.value),
                    otherTasks: f.otherTasks.checked, notDueDateTasks: f.notDueDateTasks.checked },
                taskReminderTime: { everyNumber: Number(f.everyNumber.value), everyType: everyType, reminderTime: f.reminderTime.value, reminderDays: picked },
                taskRecipient: c.taskRecipient
            }).then(function () { notice.textContent = T.textSaved; }).catch(fail);
        }
        return form;
    }

    function init() {
        root = document.getElementById('due-reminder-task-reminder');
        if (!root) { return; }
        T = root.dataset;
        root.innerHTML = '';
        root.appendChild(P.errorBox());
        root.appendChild(el('form', { 'class': 'aui new-scheme', onsubmit: function (e) { e.preventDefault(); createScheme(); } }, [
            el('input', { type: 'text', 'class': 'text new-name', placeholder: T.textName }), ' ',
            el('input', { type: 'text', 'class': 'text new-desc', placeholder: T.textDescription }), ' ',
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textCreate])
        ]));
        root.appendChild(el('div', { 'class': 'scheme-list' }));
        root.appendChild(el('div', { 'class': 'scheme-detail' }));
        api('GET', 'taskReminder/getSystemTimeZone').then(function (d) { timeZone = d.systemTimeZone; }).catch(fail).then(loadList);
    }

    P.ready(init);
})();
