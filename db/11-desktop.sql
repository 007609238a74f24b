SET sql_mode=ORACLE;
-- Oracle's dictionary views of the connected schema, over MariaDB's information_schema (the
-- current database), for the statements that read them (the desktop helper's OracleDBHelper). Names are
-- given in capitals, as Oracle gives unquoted names.

CREATE OR REPLACE VIEW user_all_tables AS
  SELECT UPPER(t.TABLE_NAME) AS TABLE_NAME
    FROM information_schema.TABLES t
   WHERE t.TABLE_SCHEMA = DATABASE() AND t.TABLE_TYPE = 'BASE TABLE';

CREATE OR REPLACE VIEW user_tab_comments AS
  SELECT UPPER(t.TABLE_NAME) AS TABLE_NAME,
         CASE WHEN t.TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS TABLE_TYPE,
         NULLIF(t.TABLE_COMMENT, '') AS COMMENTS
    FROM information_schema.TABLES t
   WHERE t.TABLE_SCHEMA = DATABASE();

CREATE OR REPLACE VIEW user_tab_columns AS
  SELECT UPPER(c.TABLE_NAME) AS TABLE_NAME,
         UPPER(c.COLUMN_NAME) AS COLUMN_NAME,
         UPPER(c.DATA_TYPE) AS DATA_TYPE,
         c.CHARACTER_MAXIMUM_LENGTH AS DATA_LENGTH,
         c.NUMERIC_PRECISION AS DATA_PRECISION,
         c.NUMERIC_SCALE AS DATA_SCALE,
         CASE WHEN c.IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE,
         c.ORDINAL_POSITION AS COLUMN_ID
    FROM information_schema.COLUMNS c
   WHERE c.TABLE_SCHEMA = DATABASE();

CREATE OR REPLACE VIEW user_col_comments AS
  SELECT UPPER(c.TABLE_NAME) AS TABLE_NAME,
         UPPER(c.COLUMN_NAME) AS COLUMN_NAME,
         NULLIF(c.COLUMN_COMMENT, '') AS COMMENTS
    FROM information_schema.COLUMNS c
   WHERE c.TABLE_SCHEMA = DATABASE();
