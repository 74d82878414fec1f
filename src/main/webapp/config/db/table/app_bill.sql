create table app_bill
(
id nvarchar(50) not null,
appid nvarchar(50) null,
code nvarchar(100) null,
primary key (id)
)
