create index i_app_config_pid on app_config (pid)
