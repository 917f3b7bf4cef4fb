/* Global settings page of Date Reminder: date formats, mail and chat templates, Slack token and test message (global and slack REST). */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, button = P.button, root, T;

    // Show a message in the page: an error (class "error") or a notice; empty text clears both
    function show(msg, isError) {
        ['error', 'notice'].forEach(function (cls) {
            var box = root.querySelector('.' + cls);
            var on = !!msg && (cls === 'error') === !!isError;
            box.textContent = on ? msg : '';
            box.style.display = on ? '' : 'none';
        });
    }

    function fail(e) { show(e && e.message ? e.message : String(e), true); }

    function api(method, path, body) { return P.api(root, method, path, body); }

    function field(label, input) {
        return el('div', { 'class': 'field-group' }, [el('label', {}, [label]), input]);
    }

    // ---- date formats: the list comes from getTimeFormat, ids and previews from initGlobalConfig ----
    function renderFormats(names, beans) {
        var box = root.querySelector('.formats');
        var input = el('input', { type: 'text', 'class': 'text', placeholder: 'yyyy-MM-dd' });
        box.innerHTML = '';
        box.appendChild(el('h2', {}, [T.textDateFormats]));
        box.appendChild(el('table', { 'class': 'aui' }, [
            el('thead', {}, [el('tr', {}, [el('th', {}, [T.textFormat]), el('th', {}, [T.textPreview]), el('th')])]),
            el('tbody', {}, names.map(function (name) {
                var bean = beans.filter(function (b) { return b.configValue === name; })[0];
                if (!bean) { return el('tr', {}, [el('td', {}, [name]), el('td', {}, [T.textMacroDate]), el('td')]); }
                return el('tr', {}, [el('td', {}, [name]), el('td', {}, [bean.previewDate || '']),
                    el('td', {}, [button(T.textDelete, function () { deleteFormat(bean); })])]);
            }))
        ]));
        box.appendChild(el('form', { 'class': 'aui', onsubmit: function (e) { e.preventDefault(); addFormat(input.value.trim()); } },
            [input, ' ', el('button', { type: 'submit', 'class': 'aui-button' }, [T.textAdd])]));
    }

    function addFormat(value) {
        show('');
        if (value) { api('POST', 'global/addTimeFormat', { configValue: value }).then(load).catch(fail); }
    }

    function deleteFormat(bean) {
        show('');
        if (window.confirm(T.textConfirmDelete + ' ' + bean.configValue + '?')) {
            api('DELETE', 'global/deleteTimeFormat/' + bean.id).then(load).catch(fail);
        }
    }

    // ---- mail and chat templates: configValue is JSON text {subject, body, enable} ----
    function templateForm(title, bean) {
        var value = JSON.parse(bean.configValue || '{}');
        var subject = el('input', { type: 'text', 'class': 'text long-field', value: value.subject || '' });
        var body = el('textarea', { 'class': 'textarea long-field', rows: '5', value: value.body || '' });
        var enable = el('input', { type: 'checkbox', checked: !!value.enable });
        return el('form', { 'class': 'aui', onsubmit: function (e) {
            e.preventDefault();
            show('');
            value.subject = subject.value; value.body = body.value; value.enable = enable.checked;
            api('PUT', 'global/updateGlobalConfig', { id: bean.id, configType: bean.configType, configValue: JSON.stringify(value) })
                .then(function () { show(T.textSaved); }).catch(fail);
        } }, [
            el('h2', {}, [title]),
            field(T.textSubject, subject),
            field(T.textBody, body),
            field(T.textEnabled, enable),
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textSave])
        ]);
    }

    // ---- Slack: token and switch (slack/add), test message to an email (slack/send) ----
    function slackForm(config) {
        config = config || {};
        var token = el('input', { type: 'text', 'class': 'text long-field', value: config.token || '', placeholder: 'xoxb-...' });
        var enable = el('input', { type: 'checkbox', checked: config.switchState !== 0 });
        var email = el('input', { type: 'email', 'class': 'text' });
        return el('form', { 'class': 'aui', onsubmit: function (e) {
            e.preventDefault();
            show('');
            api('POST', 'slack/add', { token: token.value.trim(), switchState: enable.checked ? 1 : 0 })
                .then(function () { show(T.textSaved); }).catch(fail);
        } }, [
            el('h2', {}, [T.textSlack]),
            field(T.textToken, token),
            field(T.textEnabled, enable),
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textSave]),
            field(T.textTestEmail, email),
            button(T.textSendTest, function () {
                show('');
                api('POST', 'slack/send', { token: token.value.trim(), email: email.value.trim() }).then(function (r) {
                    // the answer is Slack's own: ok, or error with its code
                    if (r && r.ok === false) { throw new Error(T.textError + ': ' + r.error); }
                    show(T.textSent);
                }).catch(fail);
            })
        ]);
    }

    // Reload the formats and templates (keeps a shown message)
    function load() {
        return Promise.all([api('GET', 'global/initGlobalConfig'), api('GET', 'global/getTimeFormat')]).then(function (r) {
            var config = r[0] || {};
            renderFormats(r[1] || [], config.timeFormat || []);
            var box = root.querySelector('.templates');
            box.innerHTML = '';
            if (config.emailTemplate) { box.appendChild(templateForm(T.textEmailTemplate, config.emailTemplate)); }
            if (config.weChatTemplate) { box.appendChild(templateForm(T.textWeChatTemplate, config.weChatTemplate)); }
        }).catch(fail);
    }

    function init() {
        root = document.getElementById('due-reminder-global-config');
        if (!root) { return; }
        T = root.dataset;
        root.appendChild(P.errorBox());
        root.appendChild(el('div', { 'class': 'aui-message aui-message-success notice', style: 'display:none' }));
        root.appendChild(el('div', { 'class': 'formats' }));
        root.appendChild(el('div', { 'class': 'templates' }));
        var slack = root.appendChild(el('div', { 'class': 'slack' }));
        load();
        api('GET', 'slack/slackConfig').then(function (c) { slack.appendChild(slackForm(c)); }).catch(fail);
    }

    P.ready(init);
})();
