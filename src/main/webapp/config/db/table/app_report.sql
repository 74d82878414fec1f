create table app_report
(
id nvarchar(50) not null,
code nvarchar(100) null,
primary key (id)
)
