-- run by setup.bat before the import: drops the tables of the sub-system's user, which the import makes again
connect ${bssname}/${bsspsd}@${dbname}
begin
  for t in (select table_name from user_tables) loop
    execute immediate 'drop table "' || t.table_name || '" cascade constraints';
  end loop;
end;
/
exit
