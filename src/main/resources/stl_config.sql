-- Config database read by GetMySQL.readMYSQLTable and SetSparkConf, and the user the library connects as
CREATE DATABASE IF NOT EXISTS stl_config;

CREATE TABLE IF NOT EXISTS stl_config.DBPP_ACCESS_CONFIG (
  app_id VARCHAR(100) NOT NULL,
  STORAGE_ACCOUNT_NAME VARCHAR(100),
  SP_CLIENT_ID VARCHAR(100),
  SCOPE_NAME VARCHAR(100),
  SCOPE_SECRET_KEY VARCHAR(100),
  SP_TENANT_ID VARCHAR(100)
);

CREATE USER IF NOT EXISTS 'stl_config'@'localhost' IDENTIFIED BY 'stl_config';
GRANT ALL PRIVILEGES ON stl_config.* TO 'stl_config'@'localhost';
