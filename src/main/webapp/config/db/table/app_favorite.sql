create table app_favorite
(
id nvarchar(50) not null,
corporationid nvarchar(50) null,
primary key (id)
)
