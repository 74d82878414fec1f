create view v_app_db as
select * from app_db
