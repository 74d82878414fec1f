create view v_app_db_encryptmode as
select * from app_db_encryptmode
