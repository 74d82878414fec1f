create table app_flow
(
id nvarchar(50) not null,
appid nvarchar(50) null,
primary key (id)
)
