/* Shared part of the Date Reminder page scripts, loaded before each of them: builds elements, shows errors and calls
   the plug-in's REST as the page's user. */
var DueReminderPage = (function () {
    'use strict';

    // Create an element with attributes and children (strings become text nodes)
    function el(tag, attrs, children) {
        var e = document.createElement(tag);
        Object.keys(attrs || {}).forEach(function (k) {
            if (k.indexOf('on') === 0) { e.addEventListener(k.substring(2), attrs[k]); }
            else if (k === 'checked' || k === 'value' || k === 'disabled' || k === 'selected') { e[k] = attrs[k]; }
            else { e.setAttribute(k, attrs[k]); }
        });
        (children || []).forEach(function (c) {
            if (c !== null && c !== undefined) { e.appendChild(typeof c === 'string' ? document.createTextNode(c) : c); }
        });
        return e;
    }

    // A button; cls adds a class such as aui-button-primary
    function button(label, onclick, cls) {
        return el('button', { type: 'button', 'class': 'aui-button' + (cls ? ' ' + cls : ''), onclick: onclick }, [label]);
    }

    // The page's error box, hidden until showError puts a message in it
    function errorBox() {
        return el('div', { 'class': 'aui-message aui-message-error error', role: 'alert', style: 'display:none' });
    }

    // Show an error message in the root's element of class "error"; empty text clears it
    function showError(root, msg) {
        var box = root.querySelector('.error');
        box.textContent = msg || '';
        box.style.display = msg ? '' : 'none';
    }

    // Call the plug-in's REST below <context path>/rest/dueDateReminder/1.0/ (context path and error text from the root's
    // data-* attributes); rejects with a readable message on an error status or an errMsg in the answer
    function api(root, method, path, body) {
        var opts = { method: method, credentials: 'same-origin', headers: { 'Accept': 'application/json' } };
        if (body !== undefined) {
            opts.headers['Content-Type'] = 'application/json';
            opts.body = JSON.stringify(body);
        }
        return fetch((root.dataset.contextPath || '') + '/rest/dueDateReminder/1.0/' + path, opts).then(function (res) {
            return res.text().then(function (text) {
                var data = null;
                try { data = text ? JSON.parse(text) : null; } catch (e) { data = text; }
                var err = data && typeof data === 'object' ? data.errMsg : null;
                if (!res.ok || err) { throw new Error(err || (root.dataset.textError + ' (HTTP ' + res.status + ')')); }
                return data;
            });
        });
    }

    // Run a page's init once the document is there
    function ready(init) {
        if (document.readyState === 'loading') { document.addEventListener('DOMContentLoaded', init); } else { init(); }
    }

    return { el: el, button: button, errorBox: errorBox, showError: showError, api: api, ready: ready };
})();
