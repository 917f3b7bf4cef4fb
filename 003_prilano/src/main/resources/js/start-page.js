/* Start page of Date Reminder: shows the mail server, chat plug-in and licence state and links to the admin pages. */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, root, T, ctx;

    // One status row: its value comes from a REST call, a failure goes to the error box
    function row(tbody, label, path, describe) {
        var cell = el('td', {}, [T.textLoading]);
        tbody.appendChild(el('tr', {}, [el('th', {}, [label]), cell]));
        P.api(root, 'GET', path).then(function (d) { cell.textContent = describe(d || {}); }).catch(function (e) {
            cell.textContent = '-';
            var box = root.querySelector('.error');
            box.appendChild(el('p', {}, [label + ': ' + e.message]));
            box.style.display = '';
        });
    }

    function init() {
        root = document.getElementById('due-reminder-start-page');
        if (!root) { return; }
        T = root.dataset;
        ctx = T.contextPath || '';
        var tbody = el('tbody');
        root.appendChild(P.errorBox());
        root.appendChild(el('p', {}, [T.textIntro]));
        root.appendChild(el('h2', {}, [T.textStatus]));
        root.appendChild(el('table', { 'class': 'aui' }, [tbody]));
        row(tbody, T.textMail, 'global/getEmailStatus', function (d) {
            return d.emailService ? T.textMailOk : T.textMailNone;
        });
        row(tbody, T.textWeChat, 'global/weChatPluginState', function (d) {
            return d.one ? T.textWeChatOn : (d.state ? T.textWeChatOff + ' (' + d.state + ')' : T.textWeChatNone);
        });
        row(tbody, T.textLicence, 'license/loadLicenseInfo', function (d) {
            return d.valid ? T.textLicenceValid : T.textLicenceInvalid;
        });
        root.appendChild(el('h2', {}, [T.textPages]));
        root.appendChild(el('ul', {}, [['global-config', T.textGlobalConfig], ['task-reminder', T.textTaskReminder], ['license', T.textLicence]].map(function (p) {
            return el('li', {}, [el('a', { href: ctx + '/plugins/dueDateReminder/' + p[0] + '.action' }, [p[1]])]);
        })));
    }

    P.ready(init);
})();
