create table app_db
(
id nvarchar(50) not null,
templateid nvarchar(50) null,
name nvarchar(200) null,
dbpool nvarchar(100) null,
primary key (id)
)
