create view v_app_report as
select * from app_report
