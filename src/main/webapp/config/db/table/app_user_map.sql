create table app_user_map
(
id nvarchar(50) not null,
userid int null,
type nvarchar(20) null,
platform nvarchar(50) null,
openid nvarchar(200) null,
nickname nvarchar(100) null,
mobile nvarchar(50) null,
email nvarchar(100) null,
headimgurl nvarchar(1000) null,
primary key (id)
)
