create table app_urlshare
(
id numeric(18,0) not null,
url nvarchar(2000) null,
expirydate datetime null,
limitcount int null,
visitedcount int null,
primary key (id)
)
