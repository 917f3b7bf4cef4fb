/* Licence page of Date Reminder: shows the licence state, saves an authorization code and imports an offline licence. */
(function () {
    'use strict';

    var P = DueReminderPage, el = P.el, root, T;
    // the licence state table, the stored code line and each section's answer box
    var statusTable, statusBox, keyValue, keyBox, offlineBox;

    // Call the licence REST, its parameter in the query
    function api(method, path, param, value) {
        return P.api(root, method, 'license/' + path + (param ? '?' + param + '=' + encodeURIComponent(value) : ''));
    }

    // Show an answer in a section's box: a success message, or an error (class "error"); empty text hides it
    function answer(box, msg, isError) {
        box.className = msg ? 'aui-message ' + (isError ? 'aui-message-error error' : 'aui-message-success') : '';
        box.textContent = msg || '';
    }

    function failTo(box) { return function (e) { answer(box, e.message, true); }; }

    // A section: heading, answer box and content
    function section(title, content) {
        var box = el('div', { role: 'alert' });
        root.appendChild(el('h2', {}, [title]));
        root.appendChild(box);
        root.appendChild(content);
        return box;
    }

    function fieldRows(rows) {
        return rows.map(function (r) { return el('tr', {}, [el('th', {}, [r[0]]), el('td', {}, [r[1] === null || r[1] === undefined ? '-' : String(r[1])])]); });
    }

    // A text area with a button that sends its text
    function form(label, button, send) {
        var area = el('textarea', { 'class': 'textarea', rows: '6', cols: '80' });
        return el('form', { 'class': 'aui', onsubmit: function (e) { e.preventDefault(); send(area.value); } }, [
            el('label', {}, [label]), el('br'), area, el('br'),
            el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [button])
        ]);
    }

    function loadStatus() {
        return api('GET', 'loadLicenseInfo').then(function (d) {
            var rows = [[T.textState, d.valid ? T.textValid : T.textInvalid], [T.textType, d.offline ? T.textOfflineLicence : T.textOnline]];
            if (d.offline && (d.companyName || d.expiry)) {
                rows = rows.concat([[T.textCompany, d.companyName], [T.textUserLimit, d.userLimit], [T.textExpiry, d.expiry], [T.textServiceEnd, d.serviceEndTime]]);
            }
            statusTable.innerHTML = '';
            statusTable.appendChild(el('tbody', {}, fieldRows(rows)));
        }).catch(failTo(statusBox));
    }

    function loadKey() {
        return api('GET', 'getIsLicenseKeyValue').then(function (d) {
            var v = d && d.isLicenseUsedKeyValue;
            keyValue.textContent = T.textKeyUsed + ' ' + (v === '1' ? T.textYes : T.textNo) + (v ? ' (' + v + ')' : '');
        }).catch(failTo(keyBox));
    }

    // The answer carries status 200 when the code was accepted, else its refusal text
    function saveKey(text) {
        answer(keyBox, '');
        api('POST', 'createOrUpdateKey', 'content', text).then(function (d) {
            answer(keyBox, d.result, d.status !== 200);
            return Promise.all([loadKey(), loadStatus()]);
        }).catch(failTo(keyBox));
    }

    function importLicence(text) {
        answer(offlineBox, '');
        api('POST', 'updateLicenseInfo', 'licenseContent', text).then(function () {
            answer(offlineBox, T.textImported, false);
            return loadStatus();
        }).catch(function (e) { answer(offlineBox, T.textRefused + ' ' + e.message, true); });
    }

    function init() {
        root = document.getElementById('due-reminder-license');
        if (!root) { return; }
        T = root.dataset;
        statusTable = el('table', { 'class': 'aui' });
        keyValue = el('p');
        statusBox = section(T.textStatus, statusTable);
        keyBox = section(T.textKey, el('div', {}, [keyValue, form(T.textKeyLabel, T.textSave, saveKey)]));
        offlineBox = section(T.textOfflineLicence, form(T.textPaste, T.textImport, importLicence));
        loadStatus();
        loadKey();
    }

    P.ready(init);
})();
