SET sql_mode=ORACLE;
-- Tables of the module system in framework.module.runtime (ModuleManager and its addons), read and written through
-- the classpath queries Q_MODULE.xml, Q_RESOURCE.xml and Q_MONITOR.xml.

-- installed modules: one row per module path, with the version last installed
CREATE TABLE IF NOT EXISTS SYS_M_MODULE (
  MODULE_PATH VARCHAR2(200) PRIMARY KEY,
  MODULE_NAME VARCHAR2(200),
  MODULE_AUTHOR VARCHAR2(100),
  MODULE_VERSION NUMBER(18),
  INSTALL_TIME DATE
);

-- a module's security resources (its security_resources.csv); ACCESS_CONTROL -1 open, 0 login, 1 granted, 2 as its depends
CREATE TABLE IF NOT EXISTS SYS_M_RESOURCE (
  MODULE_PATH VARCHAR2(200) NOT NULL,
  RES_PATH VARCHAR2(400) NOT NULL,
  MODULE_NAME VARCHAR2(200),
  RES_NAME VARCHAR2(200),
  ACCESS_CONTROL NUMBER(2),
  ACCESS_DEPENDS VARCHAR2(1000)
);

-- grants of a module resource: ASSIGN_TYPE user, dept or usergroup; ASSIGN_ID the user id, dept path or group code
CREATE TABLE IF NOT EXISTS SYS_M_ACCESS (
  MODULE_PATH VARCHAR2(200) NOT NULL,
  RES_PATH VARCHAR2(400) NOT NULL,
  ASSIGN_TYPE VARCHAR2(20) NOT NULL,
  ASSIGN_ID VARCHAR2(400) NOT NULL
);

-- resource requests logged by the monitor addon
CREATE TABLE IF NOT EXISTS SYS_M_MONITOR_LOG (
  ID VARCHAR2(64) PRIMARY KEY,
  MODULE_PATH VARCHAR2(200),
  RES_PATH VARCHAR2(400),
  USER_ID VARCHAR2(64),
  LOG_TIME DATE,
  BEGIN_TIME DATE,
  FINISH_TIME DATE
);
