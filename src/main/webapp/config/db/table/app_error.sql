create table app_error
(
id nvarchar(50) not null,
when_ datetime null,
type_ nvarchar(50) null,
error_ text null,
primary key (id)
)
