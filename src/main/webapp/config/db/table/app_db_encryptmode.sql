create table app_db_encryptmode
(
id nvarchar(50) not null,
templateid nvarchar(50) null,
query_table_name nvarchar(200) null,
colname nvarchar(200) null,
encryptMode nvarchar(50) null,
primary key (id)
)
