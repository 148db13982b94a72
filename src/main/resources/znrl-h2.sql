-- H2 (MODE=Oracle) replacement database; jdbc.properties runs it on every connection,
-- so each statement leaves the database as it is when run again.
CREATE TABLE IF NOT EXISTS config_sql (
	sql_key VARCHAR(200) PRIMARY KEY,
	is_page VARCHAR(1),
	sql_version VARCHAR(20),
	sql_area VARCHAR(100),
	sql_function VARCHAR(200),
	sql_first_add_date DATE,
	sql_last_change_date DATE,
	sql_state VARCHAR(1),
	data_source VARCHAR(100),
	special_def VARCHAR(200),
	sql_str VARCHAR(4000),
	sql_cnt_str VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS logic_data_source (
	logic_data_source VARCHAR(100) PRIMARY KEY,
	phy_data_source VARCHAR(100),
	state VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS phy_druid_data_source (
	phy_data_source VARCHAR(100) PRIMARY KEY,
	driver_classname VARCHAR(200),
	db_url VARCHAR(500),
	db_username VARCHAR(100),
	db_password VARCHAR(100),
	db_filters VARCHAR(200),
	initial_size INT,
	max_active INT,
	max_wait INT,
	time_eviction_runs_millis INT,
	min_evictable_idle_time_millis INT,
	test_while_idle VARCHAR(5),
	test_on_borrow VARCHAR(5),
	test_on_return VARCHAR(5),
	pool_prepared_statements VARCHAR(5),
	max_pool_prestat_perconn_size INT,
	validation_query VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS contact_info (
	id INT PRIMARY KEY,
	name VARCHAR(100),
	city VARCHAR(100),
	age INT,
	state VARCHAR(1),
	sign_date DATE
);

MERGE INTO contact_info KEY (id) VALUES
	(1, 'Zhang Wei', 'Beijing', 28, 'A', TIMESTAMP '2025-03-01 09:30:00'),
	(2, 'Li Na', 'Shanghai', 35, 'A', TIMESTAMP '2025-04-12 14:00:00'),
	(3, 'Wang Fang', 'Beijing', 42, 'A', TIMESTAMP '2025-06-20 10:15:00'),
	(4, 'Liu Yang', 'Guangzhou', 31, 'A', TIMESTAMP '2025-08-08 16:45:00'),
	(5, 'Chen Jie', 'Beijing', 55, 'X', TIMESTAMP '2025-09-30 11:00:00');

MERGE INTO phy_druid_data_source KEY (phy_data_source) VALUES
	('H2_MEM', 'org.h2.Driver', 'jdbc:h2:mem:znrl;MODE=Oracle;DB_CLOSE_DELAY=-1', 'sa', '',
	'org.alrovo.znrl.stub.OracleClobFilter', 1, 5, 60000, 60000, 300000, 'true', 'false', 'false', 'true', 20, 'select 1 from dual');

MERGE INTO logic_data_source KEY (logic_data_source) VALUES ('CONTACT_DS', 'H2_MEM', 'N');

CREATE SCHEMA IF NOT EXISTS business_core_pck;
CREATE ALIAS IF NOT EXISTS business_core_pck.process FOR 'org.alrovo.znrl.stub.BusinessCorePck.process';
CREATE ALIAS IF NOT EXISTS business_core_pck.processComp FOR 'org.alrovo.znrl.stub.BusinessCorePck.processComp';
CREATE ALIAS IF NOT EXISTS business_core_pck.processCompClob FOR 'org.alrovo.znrl.stub.BusinessCorePck.processCompClob';
