SET sql_mode=ORACLE;
-- The table log (DBLoger): DL_T_TRY is the table made for the try (the test start's dblog.xml lists it). Its log
-- table LOG_DL_T_TRY and sequence LOG_DL_T_TRY_SEQ are not made here: DBLoger makes them when it starts (the six log
-- columns, then the table's columns); they are dropped here so that it does so at every start.

CREATE TABLE IF NOT EXISTS DL_T_TRY (
  ID NUMBER(10) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(50),
  QTY NUMBER(10)
);

DROP TABLE IF EXISTS LOG_DL_T_TRY;
DROP SEQUENCE IF EXISTS LOG_DL_T_TRY_SEQ;

-- TableDataLogger's log table of DL_T_TRY under its default name <table>_LOG (LOG_ID, LOG_USER_ID, LOG_TIME as a
-- date, LOG_NOTE, then the table's columns); made here because TableDataLoggerIT calls TableDataLogger on a plain
-- MariaDB connection, where its NVARCHAR2 is not rewritten. Its sequence DL_T_TRY_LOG_SEQ is made by TableDataLogger.
CREATE TABLE IF NOT EXISTS DL_T_TRY_LOG (
  LOG_ID NUMBER(16) NOT NULL PRIMARY KEY,
  LOG_USER_ID NUMBER(8) NOT NULL,
  LOG_TIME DATE NOT NULL,
  LOG_NOTE VARCHAR2(255) NOT NULL,
  ID NUMBER(10) NOT NULL,
  NAME VARCHAR2(50),
  QTY NUMBER(10)
);
