create table app_syslog
(
id nvarchar(50) not null,
userid int null,
username nvarchar(100) null,
clientcode nvarchar(100) null,
address nvarchar(100) null,
methodname nvarchar(500) null,
parameter text null,
comment nvarchar(500) null,
calldate datetime null,
cost numeric(18,0) null,
primary key (id)
)
