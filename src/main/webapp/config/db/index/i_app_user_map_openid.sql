create index i_app_user_map_openid on app_user_map (openid)
