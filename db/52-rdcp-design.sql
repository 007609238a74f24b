SET sql_mode=ORACLE;
-- The development platform's database design and app packages: the designed tables and columns of a sub-system
-- (DbDesignAction.importPDM fills them from a .pdm file; DBSyncAction.syncDBtableToRDCP reconciles them with the
-- sub-system's live schema: STATUS 0 present, 1 gone), and a second sub-system SUB whose database is <this>_sub,
-- for installing and syncing into. Every statement may run again.

-- KEY_FLAG 0 = primary key column, NULL_FLAG 0 = not null (MariaDB reserves PRECISION, so it is quoted here)
CREATE TABLE IF NOT EXISTS RDC_DES_TABLE (
  ID NUMBER(18) PRIMARY KEY,
  SYS_CODE VARCHAR2(50),
  CODE VARCHAR2(200),
  NAME VARCHAR2(200),
  STATUS NUMBER(1) DEFAULT 0,
  CREATE_USER NUMBER(18)
);
CREATE SEQUENCE IF NOT EXISTS RDC_DES_TABLE_SEQ;
CREATE TABLE IF NOT EXISTS RDC_DES_TABLE_COLUMN (
  ID NUMBER(18) PRIMARY KEY,
  TABLE_ID NUMBER(18),
  CODE VARCHAR2(200),
  NAME VARCHAR2(200),
  TYPE VARCHAR2(100),
  LENGTH VARCHAR2(20),
  "PRECISION" VARCHAR2(20),
  KEY_FLAG NUMBER(1) DEFAULT 1,
  NULL_FLAG NUMBER(1) DEFAULT 1,
  DEFAULT_VALUE VARCHAR2(500),
  ORDER_NUM NUMBER(10),
  NOTE VARCHAR2(1000),
  CREATE_USER NUMBER(18),
  STATUS NUMBER(1) DEFAULT 0
);
CREATE SEQUENCE IF NOT EXISTS RDC_DES_TABLE_COLUMN_SEQ;

-- the second sub-system's database on the same server, with the dictionary views DBSyncAction reads (they read the
-- connection's own database), and its profile, loaded at start like every default profile
EXECUTE IMMEDIATE 'CREATE DATABASE IF NOT EXISTS `' || DATABASE() || '_sub` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci';
EXECUTE IMMEDIATE 'GRANT ALL ON `' || DATABASE() || '_sub`.* TO ''rdcp''@''localhost''';
EXECUTE IMMEDIATE 'CREATE OR REPLACE VIEW `' || DATABASE() || '_sub`.USER_TABLES AS SELECT * FROM `' || DATABASE() || '`.USER_TABLES';
EXECUTE IMMEDIATE 'CREATE OR REPLACE VIEW `' || DATABASE() || '_sub`.USER_TAB_COLUMNS AS SELECT * FROM `' || DATABASE() || '`.USER_TAB_COLUMNS';
INSERT INTO SYS_BI_SYSTEM (CODE, NAME, MASTER) SELECT 'SUB', 'Second sub-system', NULL FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM SYS_BI_SYSTEM WHERE CODE = 'SUB');
INSERT INTO RDC_SYS_DBCONFIG (ID, SYS_CODE, NAME, DB_TYPE, DB_VERSION, DRIVER_CLASS, DB_URL, DB_USER, DB_PASSWORD, DEFAULT_FLAG)
  SELECT RDC_SYS_DBCONFIG_SEQ.NEXTVAL, 'SUB', 'Second sub-system database', 'oracle', '10', 'oramode.OracleModeDriver',
    CONCAT(CONCAT('jdbc:oramode:mariadb://localhost:3306/', DATABASE()), '_sub?sessionVariables=sql_mode=ORACLE&useOldAliasMetadataBehavior=true'), 'rdcp', 'rdcp', 1 FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM RDC_SYS_DBCONFIG WHERE SYS_CODE = 'SUB');
