-- Tables of the stock module, spelled as the code spells them. UID_ is the row key.

-- Users who may sign in (the sign-in stand-in) and their names.
CREATE TABLE IF NOT EXISTS UserInfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Name_ varchar(30) not null,
  unique key uk_UserInfo (CorpNo_, Code_)
);

-- Rights of users: Permission_ names a right, Option_ an option on it; '*' stands for all.
CREATE TABLE IF NOT EXISTS UserRights (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  Permission_ varchar(60) not null,
  Option_ varchar(20) not null,
  unique key uk_UserRights (CorpNo_, UserCode_, Permission_, Option_)
);

-- Warehouses.
CREATE TABLE IF NOT EXISTS stockcwlist (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null,
  Remark_ varchar(80) not null default '',
  NotScan_ bit(1) not null default 0,
  StockState_ int not null default 0,
  Disable_ bit(1) not null default 0
);

-- Consignment (entrusted) warehouses.
CREATE TABLE IF NOT EXISTS t_cw_entrust_list (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  csm_cw_code_ varchar(30) not null,
  remark_ varchar(80) not null default '',
  stock_state_ int not null default 0,
  used_ int not null default 0
);

-- Warehouses a user may work in.
CREATE TABLE IF NOT EXISTS WHAccess (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  CWCode_ varchar(30) not null,
  UpdateUser_ varchar(30),
  UpdateDate_ datetime,
  AppUser_ varchar(30),
  AppDate_ datetime
);
