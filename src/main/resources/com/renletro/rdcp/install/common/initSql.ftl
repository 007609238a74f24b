insert into SYS_P_MODULE (ID, SYS_CODE, NAME, PARENT_ID, NOTE) values (${moduelId?c}, '${syscode}', '${syscode}', null, 'base module of the sub-system');
insert into SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, NOTE, FUNCTION_ID) values (${menuId?c}, '${syscode}', null, '${syscode}', 1, 1, null, null);
insert into SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, NOTE, FUNCTION_ID) values (${basedataMenuId?c}, '${syscode}', ${menuId?c}, 'basedata', 2, 1, null, null);
insert into SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, NOTE, FUNCTION_ID) values (${userMenuId?c}, '${syscode}', ${menuId?c}, 'users', 2, 2, null, null);
