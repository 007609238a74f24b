<#-- MenuAction userMenus: the logged-in user's menus under parent_id (default 0) -->
<ul><#list userMenus![] as m><li data-id="${m.id?c}">${m.name}</li></#list></ul>
