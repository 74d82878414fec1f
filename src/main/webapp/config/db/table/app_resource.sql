create table app_resource
(
id nvarchar(50) not null,
pid nvarchar(50) null,
appid nvarchar(50) null,
name nvarchar(200) null,
code nvarchar(100) null,
innerorder numeric(18,0) null,
nodetype nvarchar(20) null,
value text null,
metadata text null,
mimetype nvarchar(100) null,
createdate datetime null,
modifydate datetime null,
corporationid nvarchar(50) null,
fullname nvarchar(1000) null,
primary key (id)
)
