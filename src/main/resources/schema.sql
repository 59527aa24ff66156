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

-- Corps: their short names.
CREATE TABLE IF NOT EXISTS OurInfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  ShortName_ varchar(50) not null default '',
  unique key uk_OurInfo (CorpNo_)
);

-- Options of the corps (系统参数), by option class name; a switch is on when Value_ is 'on'.
CREATE TABLE IF NOT EXISTS VineOptions (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(50) not null,
  Name_ varchar(50) not null default '',
  Value_ varchar(100) not null default '',
  unique key uk_VineOptions (CorpNo_, Code_)
);

-- Options of the users.
CREATE TABLE IF NOT EXISTS UserOptions (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  Code_ varchar(50) not null,
  Value_ varchar(100) not null default ''
);

-- The users' operation log.
CREATE TABLE IF NOT EXISTS UserLogs (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  Level_ int not null default 0,
  Log_ varchar(255) not null default '',
  AppDate_ datetime not null
);

-- Product classes a user may see (ObjCode_ is a prefix of PartInfo.ObjType_).
CREATE TABLE IF NOT EXISTS UserAccredit (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  ObjCode_ varchar(30) not null
);

-- Warehouses.
CREATE TABLE IF NOT EXISTS stockcwlist (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  It_ int not null default 0,
  CWCode_ varchar(30) not null,
  WHCode_ varchar(30) not null default '',
  Remark_ varchar(80) not null default '',
  InUse_ bit(1) not null default 1,
  OutUse_ bit(1) not null default 1,
  Default_ bit(1) not null default 0,
  Temp_ bit(1) not null default 0,
  Disable_ bit(1) not null default 0,
  NotScan_ bit(1) not null default 0,
  StockState_ int not null default 0,
  RepairedCW_ int not null default 0,
  Group_ varchar(30) not null default '',
  WayDays_ int not null default 0,
  LatestWayDays_ int not null default 0,
  IsCsm_ bit(1) not null default 0,
  UseCost_ bit(1) not null default 1,
  CWAccount_ varchar(30) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateKey_ varchar(40) not null default '',
  unique key uk_stockcwlist (CorpNo_, CWCode_)
);

-- The warehouses a cloud warehouse corp (corp_no_) keeps for its client corps (net_corp_no_).
CREATE TABLE IF NOT EXISTS t_cw_entrust_list (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  net_corp_no_ varchar(10) not null default '',
  net_cw_code_ varchar(30) not null default '',
  csm_cw_code_ varchar(30) not null,
  default_ bit(1) not null default 0,
  it_ int not null default 0,
  stock_state_ int not null default 0,
  repaired_cw_ int not null default 0,
  used_ int not null default 0,
  remark_ varchar(80) not null default ''
);

-- Which warehouse of a cloud warehouse corp a local warehouse stands for.
CREATE TABLE IF NOT EXISTS t_contrast_stockcw (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  cw_code_ varchar(30) not null,
  net_corp_no_ varchar(10) not null default '',
  net_cw_code_ varchar(30) not null default ''
);

-- A corp's access to a cloud warehouse corp; status_ 2 is approved.
CREATE TABLE IF NOT EXISTS t_csm_access (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  csm_corp_no_ varchar(10) not null,
  wh_code_ varchar(30) not null default '',
  status_ int not null default 0
);

-- Storage regions of the warehouses; a first-level region has its warehouse as parent_code_.
CREATE TABLE IF NOT EXISTS t_storage_region (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  cw_code_ varchar(30) not null,
  st_code_ varchar(30) not null,
  parent_code_ varchar(30) not null,
  max_stock_ decimal(18,4) not null default 0,
  created_user_ varchar(30) not null default '',
  created_time_ datetime
);

-- Quantities of the products held in each storage region.
CREATE TABLE IF NOT EXISTS t_part_region_summary (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  cw_code_ varchar(30) not null,
  st_code_ varchar(30) not null,
  part_code_ varchar(30) not null,
  num_ decimal(18,4) not null default 0
);

-- The documents that put products in or out of a storage region.
CREATE TABLE IF NOT EXISTS t_part_region_detail (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  cw_code_ varchar(30) not null,
  st_code_ varchar(30) not null,
  part_code_ varchar(30) not null,
  tb_no_ varchar(30) not null default '',
  num_ decimal(18,4) not null default 0
);

-- Products that need no scanning when goods are packed.
CREATE TABLE IF NOT EXISTS PartWithoutScan (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  PartCode_ varchar(30) not null,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateKey_ varchar(40) not null default ''
);

-- Stock-up areas of the scanning (备货区域), one letter each.
CREATE TABLE IF NOT EXISTS ScanBCSite (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(1) not null,
  Remark_ varchar(80) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime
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

-- Documents and lists that name a warehouse; deleting a warehouse moves them to (已删除).
CREATE TABLE IF NOT EXISTS OrdH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS OrdB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default '',
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS PartCWList (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default '',
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS ProDayH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS PurH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS PurB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranA2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranA2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranB1H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranB1B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranB2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranB2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);

