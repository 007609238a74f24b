-- Schema of the tables and sequences the program's jobs read, in MariaDB's Oracle mode
-- (the stand-in for Oracle). Every statement may run again.
SET sql_mode=ORACLE;

-- login log: SessionContext closes open rows at start
CREATE TABLE IF NOT EXISTS SYS_L_LOGIN (
  ID NUMBER(18) PRIMARY KEY,
  USER_ID NUMBER(18),
  LOGIN_IP VARCHAR2(64),
  LOGIN_TERMINAL VARCHAR2(32),
  SESSION_ID VARCHAR2(128),
  LOGIN_TIME DATE,
  LOGOUT_TIME DATE
);
CREATE SEQUENCE IF NOT EXISTS SYS_L_LOGIN_SEQ;

-- Oracle's one-row table under DB2's name, for the given DB2-dialect statements
CREATE DATABASE IF NOT EXISTS SYSIBM;
CREATE TABLE IF NOT EXISTS SYSIBM.DUAL (DUMMY CHAR(1));
INSERT INTO SYSIBM.DUAL SELECT 'X' FROM dual WHERE NOT EXISTS (SELECT 1 FROM SYSIBM.DUAL);
