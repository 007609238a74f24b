@echo off
rem installs the sub-system's export into the database ${dbname} as ${bssname}: clears its tables, imports both dumps
sqlplus /nolog @deleteTable.sql
imp userid=${bssname}/${bsspsd}@${dbname} file=${filename} fromuser=${sysCode} touser=${bssname}
imp userid=${bssname}/${bsspsd}@${dbname} file=COMMON_${filename} fromuser=COMMON touser=${bssname}
pause
