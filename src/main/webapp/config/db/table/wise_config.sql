create table wise_config
(
id int not null,
primary key (id)
)
