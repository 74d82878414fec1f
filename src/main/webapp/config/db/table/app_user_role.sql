create table app_user_role
(
id nvarchar(50) not null,
userid int null,
roleid nvarchar(50) null,
corporationid nvarchar(50) null,
primary key (id)
)
