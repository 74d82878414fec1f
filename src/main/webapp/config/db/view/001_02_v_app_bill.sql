create view v_app_bill as
select * from app_bill
