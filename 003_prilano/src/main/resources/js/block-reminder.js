/* Blocked reminders page of Date Reminder: the user's page, column and task reminders, blocking and unblocking them (blackReminder REST). */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, button = P.button, root, T, type;
    // Reminder types of the blackReminder REST: number (add, getMyDisabledReminders) and name (remindersToMe)
    var TYPES = { 1: 'page', 2: 'column', 3: 'task' };

    function showError(msg) { P.showError(root, msg); }

    function fail(e) { showError(e && e.message ? e.message : String(e)); }

    function api(method, path, body) { return P.api(root, method, path, body); }

    // A table with a heading; rows are arrays of cells, the last cell a button
    function table(title, heads, rows) {
        return el('div', {}, [el('h2', {}, [title]), rows.length ? el('table', { 'class': 'aui' }, [
            el('thead', {}, [el('tr', {}, heads.concat('').map(function (h) { return el('th', {}, [h]); }))]),
            el('tbody', {}, rows.map(function (cells) {
                return el('tr', {}, cells.map(function (c) { return el('td', {}, [c === null || c === undefined ? '' : c]); }));
            }))
        ]) : el('p', {}, [T.textNone])]);
    }

    function block(bean) {
        showError('');
        bean.type = type;
        api('POST', 'blackReminder/add', bean).then(load).catch(fail);
    }

    // Page and column reminders sent to me, each with its block button
    function toMeTable(options) {
        var column = type === 2;
        return table(T.textToMe, [T.textPage].concat(column ? [T.textColumn] : [], [T.textDueDate, T.textRemarks]), options.map(function (o) {
            return [o.pageTitle].concat(column ? [o.dateColumn] : [], [o.remindDate, o.remindRemarks, button(T.textBlock, function () {
                block({ contentConfigId: o.contentConfigId, dateColumn: column ? o.dateColumn : null });
            })]);
        }));
    }

    // Task reminders are blocked by space (or all spaces, "[]") and optionally up to a due date
    function taskForm() {
        var space = el('input', { type: 'text', 'class': 'text' });
        var before = el('input', { type: 'date', 'class': 'text' });
        return el('form', { 'class': 'aui', onsubmit: function (e) {
            e.preventDefault();
            block({ spaces: space.value.trim() || '[]', beforeDate: before.value || null });
        } }, [
            el('h2', {}, [T.textBlockTasks]),
            el('p', {}, [T.textEmptyMeansAll]),
            el('div', { 'class': 'field-group' }, [el('label', {}, [T.textSpaceKey]), space]),
            el('div', { 'class': 'field-group' }, [el('label', {}, [T.textDueBefore]), before]),
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textBlock])
        ]);
    }

    // My blocked reminders of this type, each with its unblock button
    function blockedTable(list) {
        var unblock = function (b) {
            return button(T.textUnblock, function () { showError(''); api('DELETE', 'blackReminder/delete/' + b.id).then(load).catch(fail); });
        };
        if (type === 3) {
            return table(T.textBlocked, [T.textSpace, T.textDueBefore], list.map(function (b) {
                return [b.spaceBeans ? b.spaceBeans.name : T.textAllSpaces, b.beforeDate || T.textAlways, unblock(b)];
            }));
        }
        var column = type === 2;
        return table(T.textBlocked, [T.textPage, T.textSpace].concat(column ? [T.textColumn] : [], [T.textDueDate, T.textRemarks]), list.map(function (b) {
            return [b.pageTitle, b.spaceBeans ? b.spaceBeans.name : ''].concat(column ? [b.dateColumn] : [], [b.remindDate, b.remindRemarks, unblock(b)]);
        }));
    }

    function load() {
        var content = root.querySelector('.content');
        return Promise.all([
            type === 3 ? null : api('GET', 'blackReminder/remindersToMe/' + TYPES[type]),
            api('GET', 'blackReminder/getMyDisabledReminders/' + type)
        ]).then(function (r) {
            content.innerHTML = '';
            content.appendChild(type === 3 ? taskForm() : toMeTable(r[0] || []));
            content.appendChild(blockedTable(r[1] || []));
        }).catch(fail);
    }

    function init() {
        root = document.getElementById('due-reminder-block-reminder');
        if (!root) { return; }
        T = root.dataset;
        type = parseInt(new URLSearchParams(window.location.search).get('type'), 10);
        if (!TYPES[type]) { type = 1; }
        var labels = { 1: T.textTypePage, 2: T.textTypeColumn, 3: T.textTypeTask };
        // The types as links to this page with their ?type=
        root.appendChild(el('ul', { 'class': 'aui-nav' }, Object.keys(TYPES).map(function (t) {
            return el('li', {}, [+t === type ? el('strong', {}, [labels[t]]) : el('a', { href: '?type=' + t }, [labels[t]])]);
        })));
        root.appendChild(P.errorBox());
        root.appendChild(el('div', { 'class': 'content' }));
        load();
    }

    P.ready(init);
})();
