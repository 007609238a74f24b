<#-- code generation (CodegenHelper): the script of table ${Tname}'s page -> pages/generate/<T>/commonGenerateJs.js -->
// ${Mname!Tname}: lists through data source ${Tname}_LIST, saves through ${Tname}_ADD / ${Tname}_UPDATE
var ${Tname}_BASE = location.pathname.substring(0, location.pathname.indexOf('/pages/'));
var ${Tname}_KEYS = [<#list KEY as k>'${k.item}'<#if k_has_next>, </#if></#list>];

function ${Tname}_query(ds, form) {
	var body = new URLSearchParams(form ? new FormData(form) : undefined);
	return fetch(${Tname}_BASE + '/ds?ds=' + ds, {method: 'POST', body: body}).then(function (r) { return r.json(); });
}

function search${Tname}(form) {
	${Tname}_query('${Tname}_LIST', form).then(function (data) {
		var rows = data.rows || data.list || data, table = document.getElementById('${Tname}_LIST');
		var cols = [].map.call(table.tHead.rows[0].cells, function (th) { return th.getAttribute('data-col'); });
		var tbody = table.tBodies[0];
		tbody.innerHTML = '';
		(rows || []).forEach(function (row) {
			var tr = tbody.insertRow();
			cols.forEach(function (c) { tr.insertCell().textContent = row[c] == null ? '' : unescape(String(row[c])); });
			tr.onclick = function () { edit${Tname}(row); };
		});
	});
	return false;
}

function edit${Tname}(row) {
	var form = document.getElementById('edit');
	[].forEach.call(form.elements, function (e) { if (e.name) e.value = row[e.name] == null ? '' : unescape(String(row[e.name])); });
}

function save${Tname}(form) {
	var isNew = ${Tname}_KEYS.some(function (k) { return !form.elements[k].value; });
	${Tname}_query(isNew ? '${Tname}_ADD' : '${Tname}_UPDATE', form).then(function () { search${Tname}(document.getElementById('search')); });
	return false;
}
