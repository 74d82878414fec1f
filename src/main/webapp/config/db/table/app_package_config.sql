create table app_package_config
(
id nvarchar(50) not null,
appid nvarchar(50) null,
primary key (id)
)
