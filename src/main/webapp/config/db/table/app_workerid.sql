create table app_workerid
(
id int not null,
primary key (id)
)
