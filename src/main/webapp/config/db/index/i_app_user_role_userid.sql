create index i_app_user_role_userid on app_user_role (userid)
