<#-- the two exports of packageApp (filetype other than 0), by the operating-system login: the sub-system's schema (named by its code), and the schema COMMON -->
exp userid=/ owner=${sysCode} file=${filepath}/${filename};
exp userid=/ owner=COMMON file=${filepath}/COMMON_${filename}
