create table app_script
(
id nvarchar(50) not null,
pid nvarchar(50) null,
name nvarchar(200) null,
value text null,
primary key (id)
)
