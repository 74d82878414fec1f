create table app_template
(
id nvarchar(50) not null,
pid nvarchar(50) null,
name nvarchar(200) null,
nodetype nvarchar(20) null,
ui text null,
primary key (id)
)
