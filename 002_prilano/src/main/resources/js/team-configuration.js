/* Team configuration page of the teamBase plug-in: lists, creates, edits and deletes teams via the wiseTeam REST. */
(function () {
    'use strict';

    var root, T, base;
    // state of the form being edited
    var form = null;

    // Create an element with attributes and children (strings become text nodes)
    function el(tag, attrs, children) {
        var e = document.createElement(tag);
        Object.keys(attrs || {}).forEach(function (k) {
            if (k.indexOf('on') === 0) { e.addEventListener(k.substring(2), attrs[k]); }
            else if (k === 'checked' || k === 'value' || k === 'disabled') { e[k] = attrs[k]; }
            else { e.setAttribute(k, attrs[k]); }
        });
        (children || []).forEach(function (c) {
            if (c !== null && c !== undefined) { e.appendChild(typeof c === 'string' ? document.createTextNode(c) : c); }
        });
        return e;
    }

    function qs(params) {
        return Object.keys(params).map(function (k) {
            return encodeURIComponent(k) + '=' + encodeURIComponent(params[k] === null || params[k] === undefined ? '' : params[k]);
        }).join('&');
    }

    // Show an error message in the page (class "error"); empty text clears it
    function showError(msg) {
        var box = root.querySelector('.error');
        box.textContent = msg || '';
        box.style.display = msg ? '' : 'none';
    }

    // Call the REST; rejects with a readable message on non-2xx or an error field in the body
    function api(method, path, params, body) {
        var url = base + path + (params ? '?' + qs(params) : '');
        var opts = { method: method, credentials: 'same-origin', headers: { 'Accept': 'application/json' } };
        if (body !== undefined) {
            opts.headers['Content-Type'] = 'application/json';
            opts.body = JSON.stringify(body);
        }
        return fetch(url, opts).then(function (res) {
            return res.text().then(function (text) {
                var data = null;
                try { data = text ? JSON.parse(text) : null; } catch (e) { data = text; }
                var err = data && typeof data === 'object' && !Array.isArray(data)
                    ? (data.errMsg || data.errorMessage || data.message || (data.errorMessages && data.errorMessages.join(', '))) : null;
                if (!res.ok || err) {
                    throw new Error(err || (T.textError + ' (HTTP ' + res.status + ')'));
                }
                return data;
            });
        });
    }

    function fail(e) { showError(e && e.message ? e.message : String(e)); }

    function userLabel(u) { return u ? (u.displayName || u.userName || u.userKey) : ''; }

    // ---- team list ----
    function loadList() {
        return api('GET', 'initTeam', { pageSize: 0, pageNum: 0, value: '', isPage: false }).then(function (data) {
            var list = root.querySelector('.team-list');
            list.innerHTML = '';
            var beans = (data && data.beans) || [];
            if (!beans.length) { list.appendChild(el('p', {}, [T.textEmpty])); return; }
            var rows = beans.map(function (t) {
                var members = (t.users || []).map(userLabel).concat(t.usersGroup || []).join(', ');
                return el('tr', {}, [
                    el('td', {}, [t.name]),
                    el('td', {}, [userLabel(t.leaderBean) || t.leader || '']),
                    el('td', {}, [t.active === 1 ? T.textYes : T.textNo]),
                    el('td', {}, [members]),
                    el('td', {}, [
                        el('button', { type: 'button', 'class': 'aui-button', onclick: function () { openForm(t.id); } }, [T.textEdit]),
                        ' ',
                        el('button', { type: 'button', 'class': 'aui-button', onclick: function () { deleteTeam(t); } }, [T.textDelete])
                    ])
                ]);
            });
            list.appendChild(el('table', { 'class': 'aui' }, [
                el('thead', {}, [el('tr', {}, [T.textName, T.textLeader, T.textActive, T.textMembers, T.textActions].map(function (h) {
                    return el('th', {}, [h]);
                }))]),
                el('tbody', {}, rows)
            ]));
        }).catch(fail);
    }

    // ---- delete ----
    function deleteTeam(t) {
        showError('');
        api('GET', 'findReportByTeamID', { teamID: t.id }).then(function (used) {
            var msg = (used === true ? T.textUsedWarning + '\n' : '') + T.textConfirmDelete + ' ' + t.name + '?';
            if (!window.confirm(msg)) { return null; }
            return api('DELETE', 'deleteTeam/' + encodeURIComponent(t.id)).then(loadList);
        }).catch(fail);
    }

    // ---- create / edit form ----
    function openForm(teamId) {
        showError('');
        var id = teamId === undefined ? -1 : teamId;
        api('GET', 'userWithGroupForTeam', { q: '', active: false, teamId: id, usersLength: 0, groupsLength: 0 }).then(function (d) {
            if (d.teamIdInvalid) { throw new Error(T.textNotFound); }
            form = {
                teamId: id, name: d.teamName || '', desc: d.desc || '', active: d.isActive !== false, leader: d.leader || '',
                users: (d.checkedUsers || []).map(function (c) { return { user: c.user, isView: !!c.isView, isManager: !!c.isManager }; }),
                groups: (d.checkedGroups || []).map(function (g) { return { name: g.name, isView: !!g.isView, isManager: !!g.isManager }; }),
                projects: (d.detailProject || []).map(function (p) { return { id: String(p.id), key: p.key, name: p.name }; })
            };
            if (id === -1 && d.loggedInUser) { form.leader = d.loggedInUser.userKey; form.users.push({ user: d.loggedInUser, isView: true, isManager: true }); }
            renderForm();
        }).catch(fail);
    }

    function closeForm() { form = null; root.querySelector('.team-form').innerHTML = ''; }

    // Checkbox bound to a property of an object
    function flag(obj, prop, label) {
        return el('label', {}, [el('input', { type: 'checkbox', checked: !!obj[prop], onchange: function (e) { obj[prop] = e.target.checked; } }), ' ' + label]);
    }

    function removeBtn(list, item) {
        return el('button', { type: 'button', 'class': 'aui-button aui-button-link', onclick: function () {
            list.splice(list.indexOf(item), 1); renderForm();
        } }, [T.textRemove]);
    }

    function renderForm() {
        var box = root.querySelector('.team-form');
        box.innerHTML = '';
        var nameMsg = el('span', { 'class': 'name-check' });
        // Leader is picked among the member users; a stored leader outside them stays selectable
        var choices = form.users.map(function (m) { return { key: m.user.userKey, label: userLabel(m.user) }; });
        if (form.leader && !choices.some(function (c) { return c.key === form.leader; })) { choices.push({ key: form.leader, label: form.leader }); }
        var leaderSel = el('select', { onchange: function (e) { form.leader = e.target.value; } },
            [el('option', { value: '' }, ['-'])].concat(choices.map(function (c) {
                var o = el('option', { value: c.key }, [c.label]);
                o.selected = c.key === form.leader;
                return o;
            })));
        // Search boxes and their results survive re-rendering of the form
        if (!form.ui) {
            form.ui = {
                results: el('div', { 'class': 'search-results' }),
                searchInput: el('input', { type: 'text', 'class': 'text', placeholder: T.textSearch }),
                projResults: el('div', { 'class': 'project-results' }),
                projInput: el('input', { type: 'text', 'class': 'text', placeholder: T.textSearch })
            };
        }
        var results = form.ui.results, searchInput = form.ui.searchInput, projResults = form.ui.projResults, projInput = form.ui.projInput;

        box.appendChild(el('form', { 'class': 'aui', onsubmit: function (e) { e.preventDefault(); save(); } }, [
            el('h2', {}, [form.teamId === -1 ? T.textCreate : T.textEdit]),
            el('div', { 'class': 'field-group' }, [el('label', {}, [T.textName]),
                el('input', { type: 'text', 'class': 'text', value: form.name,
                    oninput: function (e) { form.name = e.target.value; },
                    onblur: function () { checkName().then(function (taken) { nameMsg.textContent = taken ? T.textNameTaken : ''; }).catch(fail); } }),
                nameMsg]),
            el('div', { 'class': 'field-group' }, [el('label', {}, [T.textDesc]),
                el('textarea', { 'class': 'textarea', oninput: function (e) { form.desc = e.target.value; } }, [form.desc])]),
            el('div', { 'class': 'field-group' }, [flag(form, 'active', T.textActive)]),
            el('div', { 'class': 'field-group' }, [el('label', {}, [T.textLeader]), leaderSel]),
            el('h3', {}, [T.textMembers]),
            el('ul', {}, form.users.map(function (m) {
                return el('li', {}, [userLabel(m.user) + ' ', flag(m, 'isView', T.textView), ' ', flag(m, 'isManager', T.textManage), ' ', removeBtn(form.users, m)]);
            }).concat(form.groups.map(function (g) {
                return el('li', {}, [T.textGroup + ': ' + g.name + ' ', flag(g, 'isView', T.textView), ' ', flag(g, 'isManager', T.textManage), ' ', removeBtn(form.groups, g)]);
            }))),
            el('div', {}, [searchInput, ' ', el('button', { type: 'button', 'class': 'aui-button', onclick: function () { searchMembers(searchInput.value, results); } }, [T.textSearch])]),
            results,
            el('h3', {}, [T.textProjects]),
            el('ul', {}, form.projects.map(function (p) { return el('li', {}, [p.name + ' (' + p.key + ') ', removeBtn(form.projects, p)]); })),
            el('div', {}, [projInput, ' ', el('button', { type: 'button', 'class': 'aui-button', onclick: function () { searchProjects(projInput.value, projResults); } }, [T.textSearch])]),
            projResults,
            el('div', { 'class': 'buttons' }, [
                el('button', { type: 'submit', 'class': 'aui-button aui-button-primary' }, [T.textSave]), ' ',
                el('button', { type: 'button', 'class': 'aui-button aui-button-link', onclick: closeForm }, [T.textCancel])
            ])
        ]));
    }

    // A search result: clicking it adds the item to the form and takes the button away
    function pickButton(box, label, add) {
        box.appendChild(el('button', { type: 'button', 'class': 'aui-button', onclick: function (e) {
            add(); box.removeChild(e.target); renderForm();
        } }, ['+ ' + label]));
    }

    // Search users and groups; clicking a result adds it to the members
    function searchMembers(q, box) {
        api('GET', 'searchUserAndGroupForTeam', { q: q, active: false, usersLength: 0, groupsLength: 0 }).then(function (d) {
            box.innerHTML = '';
            (d.users || []).forEach(function (u) {
                if (form.users.some(function (m) { return m.user.userKey === u.userKey; })) { return; }
                pickButton(box, userLabel(u), function () { form.users.push({ user: u, isView: true, isManager: false }); });
            });
            (d.groups || []).forEach(function (g) {
                if (form.groups.some(function (x) { return x.name === g; })) { return; }
                pickButton(box, T.textGroup + ': ' + g, function () { form.groups.push({ name: g, isView: true, isManager: false }); });
            });
        }).catch(fail);
    }

    // Search projects; clicking a result links it to the team
    function searchProjects(q, box) {
        api('GET', 'project/all', { nameOrKey: q }).then(function (list) {
            box.innerHTML = '';
            (list || []).forEach(function (p) {
                if (form.projects.some(function (x) { return x.id === String(p.id); })) { return; }
                pickButton(box, p.name + ' (' + p.key + ')', function () { form.projects.push({ id: String(p.id), key: p.key, name: p.name }); });
            });
        }).catch(fail);
    }

    // Resolves true when another team already has this name
    function checkName() {
        return api('GET', 'findName', { teamName: form.name, teamId: form.teamId }).then(function (d) { return !!(d && d.isExist); });
    }

    function save() {
        showError('');
        if (!form.name.trim()) { showError(T.textNameRequired); return; }
        checkName().then(function (taken) {
            if (taken) { throw new Error(T.textNameTaken); }
            // checkedUser, checkedGroup and selectedData go as JSON text, as the REST parses them
            return api('POST', 'saveTeam', null, {
                teamId: form.teamId, teamName: form.name.trim(), desc: form.desc, active: form.active, leader: form.leader,
                checkedUser: JSON.stringify(form.users.map(function (m) { return { userKey: m.user.userKey, isView: m.isView, isManager: m.isManager }; })),
                checkedGroup: JSON.stringify(form.groups.map(function (g) { return { name: g.name, isView: g.isView, isManager: g.isManager }; })),
                selectedData: JSON.stringify(form.projects.map(function (p) { return p.id; }))
            });
        }).then(function () { closeForm(); return loadList(); }).catch(fail);
    }

    function init() {
        root = document.getElementById('team-configuration-root');
        if (!root) { return; }
        T = root.dataset;
        base = (T.contextPath || '') + '/rest/teamBase/1.0/wiseTeam/';
        root.innerHTML = '';
        root.appendChild(el('div', { 'class': 'aui-message aui-message-error error', role: 'alert', style: 'display:none' }));
        root.appendChild(el('button', { type: 'button', 'class': 'aui-button aui-button-primary', onclick: function () { openForm(); } }, [T.textCreate]));
        root.appendChild(el('div', { 'class': 'team-form' }));
        root.appendChild(el('div', { 'class': 'team-list' }));
        loadList();
    }

    if (document.readyState === 'loading') { document.addEventListener('DOMContentLoaded', init); } else { init(); }
})();
