SET sql_mode=ORACLE;
-- Security: users, groups, modules, functions, menus, grants, IP rules, parameters, login and op logs.
-- Read by WEB-INF/querys/service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml, Q_IP_RULES.xml, Q_OP_LOG.xml,
-- IPRuleHelper and SessionListener. Every statement may run again.

-- Column names are lower case: ResultSetBeanConverter matches the JDBC column name to bean properties by case.
-- users; SUPER_ADMIN 1 = sees every menu and function
CREATE TABLE IF NOT EXISTS SYS_P_USER (
  id NUMBER(18) PRIMARY KEY,
  name VARCHAR2(100),
  account VARCHAR2(50) NOT NULL UNIQUE,
  password VARCHAR2(64),
  type_id NUMBER(4) DEFAULT 0,
  super_admin NUMBER(1) DEFAULT 0,
  dept_id NUMBER(18),
  dept_path VARCHAR2(500),
  sp_id NUMBER(18),
  net_id NUMBER(18),
  city_area_id NUMBER(18),
  note VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_USER_SEQ START WITH 100;

CREATE TABLE IF NOT EXISTS SYS_P_USER_GROUP (
  id NUMBER(18) PRIMARY KEY,
  code VARCHAR2(50) NOT NULL UNIQUE,
  name VARCHAR2(100),
  super_admin NUMBER(1) DEFAULT 0,
  city_area_id NUMBER(18),
  note VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_USER_GROUP_SEQ START WITH 100;

-- group members
CREATE TABLE IF NOT EXISTS SYS_P_USER_GROUP_USER (
  user_id NUMBER(18) NOT NULL,
  user_group_code VARCHAR2(50) NOT NULL,
  PRIMARY KEY (user_id, user_group_code)
);

CREATE TABLE IF NOT EXISTS SYS_P_MODULE (
  id NUMBER(18) PRIMARY KEY,
  sys_code VARCHAR2(50),
  name VARCHAR2(100),
  parent_id NUMBER(18) DEFAULT 0,
  note VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_MODULE_SEQ START WITH 100;

-- CODE: URI under the context, no leading "/", optionally "?k=v&..."; ACCESS_RULE 0 open, 1 granted, 2 granted or DEPEND_ID
CREATE TABLE IF NOT EXISTS SYS_P_FUNCTION (
  id NUMBER(18) PRIMARY KEY,
  sys_code VARCHAR2(50),
  module_id NUMBER(18),
  name VARCHAR2(100),
  code VARCHAR2(500),
  type NUMBER(4),
  access_rule NUMBER(4) DEFAULT 1,
  depend_id NUMBER(18),
  note VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_FUNCTION_SEQ START WITH 100;

-- roots have PARENT_ID 0; LEVEL_ID 3 = a function's menu; STATUS 1 = shown
CREATE TABLE IF NOT EXISTS SYS_P_MENU (
  id NUMBER(18) PRIMARY KEY,
  sys_code VARCHAR2(50),
  parent_id NUMBER(18) DEFAULT 0,
  name VARCHAR2(100),
  level_id NUMBER(4),
  order_id NUMBER(8),
  note VARCHAR2(500),
  function_id NUMBER(18),
  status NUMBER(4) DEFAULT 1
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_MENU_SEQ START WITH 100;

-- grants to users and to groups
CREATE TABLE IF NOT EXISTS SYS_P_USER_F (
  user_id NUMBER(18) NOT NULL,
  function_id NUMBER(18) NOT NULL,
  PRIMARY KEY (user_id, function_id)
);
CREATE TABLE IF NOT EXISTS SYS_P_USER_GROUP_F (
  user_group_code VARCHAR2(50) NOT NULL,
  function_id NUMBER(18) NOT NULL,
  PRIMARY KEY (user_group_code, function_id)
);

-- data sources a function guards (DataSourceFilter)
CREATE TABLE IF NOT EXISTS SYS_P_FUNC_DATASOURCE (
  function_id NUMBER(18) NOT NULL,
  datasource_id VARCHAR2(100) NOT NULL,
  datasource_note VARCHAR2(500),
  main_flag NUMBER(1) DEFAULT 0,
  PRIMARY KEY (function_id, datasource_id)
);

-- login IP rules: TYPE 0 range FROM_IP..TO_IP, 1 pattern in FROM_IP ("*", "?"); LOGIN_FLAG 0 allow, 1 deny, 2 SMS
CREATE TABLE IF NOT EXISTS SYS_P_IP_RULE (
  id NUMBER(18) PRIMARY KEY,
  type NUMBER(1) DEFAULT 1,
  from_ip VARCHAR2(64),
  to_ip VARCHAR2(64),
  login_flag NUMBER(1) DEFAULT 0,
  redirect_url VARCHAR2(500),
  note VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_P_IP_RULE_SEQ START WITH 100;

-- system parameters: login_flag (policy for an IP no rule matches: 0 allow), redirect_url
CREATE TABLE IF NOT EXISTS SYS_PA_PARAMETER (
  code VARCHAR2(100) PRIMARY KEY,
  value VARCHAR2(500),
  note VARCHAR2(500)
);

-- login log (table in 00-core.sql): the row of a user's next login
ALTER TABLE SYS_L_LOGIN ADD COLUMN IF NOT EXISTS NEXT_ID NUMBER(18);


-- operation log (OpLoger, processor log-op): TYPE_ID 1 add, 2 edit, 3 delete, 4 query, 5 login/logout
CREATE TABLE IF NOT EXISTS SYS_L_OP_LOG (
  id NUMBER(18) PRIMARY KEY,
  user_id NUMBER(18),
  type_id NUMBER(4),
  message VARCHAR2(2000),
  function_id NUMBER(18),
  op_time DATE
);
CREATE SEQUENCE IF NOT EXISTS SYS_L_OP_LOG_SEQ;

-- the administrator: account admin, password admin123 (stored as MD5Encryptor hashes it: lower-case hex MD5)
INSERT INTO SYS_P_USER (ID, NAME, ACCOUNT, PASSWORD, TYPE_ID, SUPER_ADMIN)
  SELECT 1, '系统管理员', 'admin', '0192023a7bbd73250516f069df18b500', 0, 1 FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_P_USER WHERE ID = 1);

-- this area's own functions and menus (system code RDCP, framework.xml system-code)
INSERT INTO SYS_P_MODULE (ID, SYS_CODE, NAME, PARENT_ID)
  SELECT 1, 'RDCP', '系统管理', 0 FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYS_P_MODULE WHERE ID = 1);
INSERT INTO SYS_P_FUNCTION (ID, SYS_CODE, MODULE_ID, NAME, CODE, ACCESS_RULE)
  SELECT 1, 'RDCP', 1, '用户管理', '_userManager.action', 1 FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_P_FUNCTION WHERE ID = 1);
INSERT INTO SYS_P_FUNCTION (ID, SYS_CODE, MODULE_ID, NAME, CODE, ACCESS_RULE)
  SELECT 2, 'RDCP', 1, '在线用户', 'pages/security/sessions.jsp', 1 FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_P_FUNCTION WHERE ID = 2);
INSERT INTO SYS_P_FUNCTION (ID, SYS_CODE, MODULE_ID, NAME, CODE, ACCESS_RULE)
  SELECT 3, 'RDCP', 1, '我的菜单', '_menu.action', 0 FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_P_FUNCTION WHERE ID = 3);
INSERT INTO SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, FUNCTION_ID)
  SELECT 1, 'RDCP', 0, '系统管理', 1, 1, NULL FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYS_P_MENU WHERE ID = 1);
INSERT INTO SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, FUNCTION_ID)
  SELECT 2, 'RDCP', 1, '用户管理', 3, 1, 1 FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYS_P_MENU WHERE ID = 2);
INSERT INTO SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, FUNCTION_ID)
  SELECT 3, 'RDCP', 1, '在线用户', 3, 2, 2 FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYS_P_MENU WHERE ID = 3);

-- an IP no rule matches may log in; one rule refuses logins from 127.0.0.2 (a loopback address, used by the tests)
INSERT INTO SYS_PA_PARAMETER (CODE, VALUE, NOTE)
  SELECT 'login_flag', '0', '未匹配IP规则时的登录策略：0 允许' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_PA_PARAMETER WHERE CODE = 'login_flag');
INSERT INTO SYS_P_IP_RULE (ID, TYPE, FROM_IP, TO_IP, LOGIN_FLAG, REDIRECT_URL, NOTE)
  SELECT 1, 1, '127.0.0.2', NULL, 1, '', '黑名单示例' FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYS_P_IP_RULE WHERE ID = 1);

-- the scopes the query function SUPermission reads: nets (of a service provider, in an area) and the nets and
-- areas assigned to a type-0 user
CREATE TABLE IF NOT EXISTS SYS_BI_NET (
  id NUMBER(18) PRIMARY KEY,
  name VARCHAR2(100),
  sp_id NUMBER(18),
  area_id NUMBER(18),
  status_id NUMBER(4) DEFAULT 1
);
CREATE TABLE IF NOT EXISTS SYS_P_USER_N (
  user_id NUMBER(18) NOT NULL,
  net_id NUMBER(18) NOT NULL,
  PRIMARY KEY (user_id, net_id)
);
CREATE TABLE IF NOT EXISTS SYS_P_USER_OA (
  user_id NUMBER(18) NOT NULL,
  area_id NUMBER(18) NOT NULL,
  PRIMARY KEY (user_id, area_id)
);
-- the trees the CONNECT BY forms of SUPermission walk: departments (a type-0 user's DEPT_ID) and areas (below the
-- areas of a type-1 user's service provider, SP_ID)
CREATE TABLE IF NOT EXISTS SYS_P_DEPARTMENT (
  id NUMBER(18) PRIMARY KEY,
  parent_id NUMBER(18),
  name VARCHAR2(100)
);
CREATE TABLE IF NOT EXISTS SYS_BI_ORG_AREA (
  id NUMBER(18) PRIMARY KEY,
  parent_id NUMBER(18),
  name VARCHAR2(100)
);
CREATE TABLE IF NOT EXISTS SYS_BI_SERVICE_PROVIDER (
  id NUMBER(18) PRIMARY KEY,
  name VARCHAR2(100),
  area_id NUMBER(18)
);
