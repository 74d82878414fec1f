create table app_db_datamask
(
id nvarchar(50) not null,
templateid nvarchar(50) null,
query_table_name nvarchar(200) null,
colname nvarchar(200) null,
datamask nvarchar(200) null,
primary key (id)
)
