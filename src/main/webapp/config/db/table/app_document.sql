create table app_document
(
id nvarchar(50) not null,
appid nvarchar(50) null,
name nvarchar(200) null,
value text null,
primary key (id)
)
