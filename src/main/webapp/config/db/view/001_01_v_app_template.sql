create view v_app_template as
select * from app_template where nodetype='leaf'
