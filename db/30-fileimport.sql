SET sql_mode=ORACLE;
-- File import, upload and notices, auto-numbering, operation log (MariaDB in Oracle mode stands in for Oracle).
-- Every statement may run again.

-- Tables read into beans (BeanHandler matches column names to fields by their case) have lower-case columns.

-- file import: the import record, its column mappings and the staged rows (C_0..C_n hold the cells)
CREATE TABLE IF NOT EXISTS SYS_CM_IMPORT_RECORD (
  id NUMBER(18) PRIMARY KEY,
  file_id NUMBER(18),
  implication VARCHAR2(200),
  type VARCHAR2(32),
  status NUMBER(4),
  import_user NUMBER(18),
  import_time DATE
);
CREATE SEQUENCE IF NOT EXISTS SYS_CM_IMPORT_RECORD_SEQ;

CREATE TABLE IF NOT EXISTS SYS_CM_IMPORT_MAPPING (
  id NUMBER(18) PRIMARY KEY,
  import_id NUMBER(18),
  src_col_name VARCHAR2(100),
  table_name VARCHAR2(64),
  table_col_name VARCHAR2(64),
  table_col_type VARCHAR2(32),
  tmp_field_name VARCHAR2(16),
  is_key VARCHAR2(8),
  null_able VARCHAR2(8),
  sequence_name VARCHAR2(64),
  col_cate NUMBER(2),
  valid_flag NUMBER(2),
  def_value VARCHAR2(500),
  def_type VARCHAR2(16),
  def_eval VARCHAR2(16)
);
CREATE SEQUENCE IF NOT EXISTS SYS_CM_IMPORT_MAPPING_SEQ;

CREATE TABLE IF NOT EXISTS SYS_CM_IMPORT_DETAIL (
  ID NUMBER(18) PRIMARY KEY,
  IMPORT_ID NUMBER(18),
  IMPORT_USER NUMBER(18),
  STATUS NUMBER(4),
  ROW_NUM NUMBER(10),
  C_0 VARCHAR2(500), C_1 VARCHAR2(500), C_2 VARCHAR2(500), C_3 VARCHAR2(500), C_4 VARCHAR2(500),
  C_5 VARCHAR2(500), C_6 VARCHAR2(500), C_7 VARCHAR2(500), C_8 VARCHAR2(500), C_9 VARCHAR2(500),
  C_10 VARCHAR2(500), C_11 VARCHAR2(500), C_12 VARCHAR2(500), C_13 VARCHAR2(500), C_14 VARCHAR2(500),
  C_15 VARCHAR2(500), C_16 VARCHAR2(500), C_17 VARCHAR2(500), C_18 VARCHAR2(500), C_19 VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS SYS_CM_IMPORT_DETAIL_SEQ;

-- uploaded files and their log (1 upload, 2 download); notices. The code names these tables in upper and in lower
-- case (the server keeps names in lower case: lower_case_table_names=1).
CREATE TABLE IF NOT EXISTS CORE_B_UPLOAD_FILE (
  ID NUMBER(18) PRIMARY KEY,
  NAME VARCHAR2(255),
  FILE_PATH VARCHAR2(500),
  UPLOAD_TIME DATE,
  UPLOAD_USER NUMBER(18),
  FILE_SIZE NUMBER(18),
  FILE_TYPE VARCHAR2(32),
  UPLOAD_TYPE VARCHAR2(64),
  REF_OBJ NUMBER(18),
  NOTE VARCHAR2(500)
);
CREATE SEQUENCE IF NOT EXISTS CORE_B_UPLOAD_FILE_SEQ;

CREATE TABLE IF NOT EXISTS CORE_B_UPLOAD_FILE_LOG (
  LOG_ID NUMBER(18) PRIMARY KEY,
  UPLOAD_FILE_ID NUMBER(18),
  LOG_TYPE_ID NUMBER(4),
  LOG_USER_ID NUMBER(18),
  LOG_TIME DATE
);
CREATE SEQUENCE IF NOT EXISTS CORE_B_UPLOAD_FILE_LOG_SEQ;

CREATE TABLE IF NOT EXISTS SYS_N_NOTICE (
  ID NUMBER(18) PRIMARY KEY,
  PUBLISH_USER_ID NUMBER(18),
  TYPE_ID NUMBER(8),
  TITLE VARCHAR2(200),
  END_DATE DATE,
  CONTENT VARCHAR2(4000),
  URGENCE_ID NUMBER(8),
  STATUS_ID NUMBER(4),
  VISIT_NUMBER NUMBER(10)
);
CREATE SEQUENCE IF NOT EXISTS sys_n_notice_seq;

-- auto-numbering control (date_rule: 0 none, 1 day, 2 week, 3 month, 4 season, 5 year)
CREATE TABLE IF NOT EXISTS SYS_BI_SNCONTROL (
  sn_type VARCHAR2(32) PRIMARY KEY,
  sn_code VARCHAR2(32),
  newest_date DATE,
  sn_date_format VARCHAR2(32),
  sn_number NUMBER(18) DEFAULT 0,
  sn_number_format VARCHAR2(32),
  date_rule NUMBER(2) DEFAULT 0
);

-- Oracle's TO_NUMBER (TypeCastFunction and DBLoger write it), which MariaDB lacks
DELIMITER //
CREATE FUNCTION IF NOT EXISTS TO_NUMBER(s VARCHAR2) RETURN DOUBLE DETERMINISTIC AS
BEGIN
  RETURN s;
END;
//
-- Oracle's TO_DATE (CoreBuploadDaoImpl, TypeCastFunction), which MariaDB 10.11 lacks; the usual masks
CREATE FUNCTION IF NOT EXISTS TO_DATE(s VARCHAR2, fmt VARCHAR2) RETURN DATETIME DETERMINISTIC AS
BEGIN
  RETURN STR_TO_DATE(s, REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(UPPER(fmt),
    'YYYY', '%Y'), 'HH24', '%H'), 'MI', '%i'), 'MM', '%m'), 'DD', '%d'), 'SS', '%s'));
END;
//
-- Oracle's RAWTOHEX (GUIDFunction: RAWTOHEX(SYS_GUID())); MariaDB has no RAW type and its SYS_GUID() is hex already
CREATE FUNCTION IF NOT EXISTS RAWTOHEX(s VARCHAR2) RETURN VARCHAR2 DETERMINISTIC AS
BEGIN
  RETURN UPPER(s);
END;
//
DELIMITER ;
