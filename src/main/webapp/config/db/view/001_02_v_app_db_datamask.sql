create view v_app_db_datamask as
select * from app_db_datamask
