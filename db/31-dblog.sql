SET sql_mode=ORACLE;
-- The table log (DBLoger): DL_T_TRY is the table made for the try (the test start's dblog.xml lists it), and
-- LOG_DL_T_TRY with LOG_DL_T_TRY_SEQ is its log table as DBLoger.createLogTable lays it out: the six log columns,
-- then the table's columns, all nullable. DBLoger makes a missing log table itself, but in NVARCHAR2, which
-- MariaDB lacks; here the log texts are VARCHAR2 (the database's character set is utf8mb4).

CREATE TABLE IF NOT EXISTS DL_T_TRY (
  ID NUMBER(10) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(50),
  QTY NUMBER(10)
);

CREATE TABLE IF NOT EXISTS LOG_DL_T_TRY (
  LOG_ID NUMBER(16) NOT NULL PRIMARY KEY,
  LOG_USER_ID NUMBER(8) NOT NULL,
  LOG_TIME NUMBER(14) NOT NULL,
  LOG_NOTE VARCHAR2(255),
  LOG_FLAG VARCHAR2(34) NOT NULL,
  LOG_MARK VARCHAR2(34),
  ID NUMBER(10),
  NAME VARCHAR2(50),
  QTY NUMBER(10)
);

CREATE SEQUENCE IF NOT EXISTS LOG_DL_T_TRY_SEQ START WITH 1 INCREMENT BY 1 CACHE 20;

-- TableDataLogger's log table of DL_T_TRY under its default name <table>_LOG (LOG_ID, LOG_USER_ID, LOG_TIME as a
-- date, LOG_NOTE, then the table's columns); made here for the same NVARCHAR2 reason. Its sequence
-- DL_T_TRY_LOG_SEQ is made by TableDataLogger.
CREATE TABLE IF NOT EXISTS DL_T_TRY_LOG (
  LOG_ID NUMBER(16) NOT NULL PRIMARY KEY,
  LOG_USER_ID NUMBER(8) NOT NULL,
  LOG_TIME DATE NOT NULL,
  LOG_NOTE VARCHAR2(255) NOT NULL,
  ID NUMBER(10) NOT NULL,
  NAME VARCHAR2(50),
  QTY NUMBER(10)
);
