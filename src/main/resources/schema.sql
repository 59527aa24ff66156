-- Tables of the stock module, spelled as the code spells them. UID_ is the row key.

-- Users who may sign in (the sign-in stand-in) and their names.
CREATE TABLE IF NOT EXISTS UserInfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Name_ varchar(30) not null,
  unique key uk_UserInfo (CorpNo_, Code_)
);
ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS BelongCorp_ varchar(10) not null default '';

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
ALTER TABLE OurInfo ADD COLUMN IF NOT EXISTS Original_ int not null default 0;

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
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS ID_ varchar(40) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS FreightWay_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(10) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS PayType_ int not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,6) not null default 1;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS MakeToMK_ bit(1) not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS InVine_ bit(1) not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS AppDate_ datetime;

CREATE TABLE IF NOT EXISTS OrdB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default '',
  WHCode_ varchar(30) not null default ''
);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OutNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Finish_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OutDate_ date;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS SpareOut_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS RetNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS CostUP_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS MakeNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS MKFinish_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS ToMK_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS UPControl_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS CusPurNo_ varchar(30) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS CusPurIt_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS CurStock_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Unit1_ varchar(20) not null default '';
-- a line without a rate has 1 (Num1_ = Num_/Rate1_); ALTER COLUMN for databases made before.
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) not null default 1;
ALTER TABLE OrdB ALTER COLUMN Rate1_ SET DEFAULT 1;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) not null default '';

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
ALTER TABLE ProDayH ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE ProDayH ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE ProDayH ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;

CREATE TABLE IF NOT EXISTS PurH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS SupCode_ varchar(30) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) not null default 0;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS PurB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4) not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Finish_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranA2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  TBDate_ date,
  WHCode_ varchar(30) not null default '',
  Status_ int not null default 0
);
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS SupCode_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS Lock_ bit(1) not null default 0;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranA2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranB1H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  TBDate_ date,
  WHCode_ varchar(30) not null default '',
  Status_ int not null default 0
);
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Lock_ bit(1) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranB1B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;

CREATE TABLE IF NOT EXISTS TranB2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  WHCode_ varchar(30) not null default ''
);
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Lock_ bit(1) not null default 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranB2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CWCode_ varchar(30) not null default ''
);
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;

-- Stock documents (TranC2H/TranC2B: the head and lines of a stock count, 盘点单) and the
-- history of stock adjustments by document (TranHAE).
CREATE TABLE IF NOT EXISTS TranC2H (
  UID_ bigint auto_increment primary key,
  ID_ varchar(40) not null default '',
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null default '',
  TBDate_ date,
  Type_ int not null default 0,
  DeptCode_ varchar(30) not null default '',
  WHCode_ varchar(30) not null default '',
  PayType_ int not null default 0,
  CashAmount_ decimal(18,4) not null default 0,
  Currency_ varchar(10) not null default '',
  ExRate_ decimal(18,6) not null default 1,
  TOriAmount_ decimal(18,4) not null default 0,
  Tax_ decimal(18,4) not null default 0,
  Status_ int not null default 0,
  Final_ bit(1) not null default 0,
  PrintTimes_ int not null default 0,
  Remark_ varchar(255) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateKey_ varchar(40) not null default ''
);
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS OrdNo_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(10) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS SyncStatus_ int not null default 0;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS Lock_ bit(1) not null default 0;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranC2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  Desc_ varchar(255) not null default '',
  Spec_ varchar(255) not null default '',
  Unit_ varchar(20) not null default '',
  CWCode_ varchar(30) not null default '',
  Num_ decimal(18,4) not null default 0,
  SpareNum_ decimal(18,4) not null default 0,
  CostUP_ decimal(18,4) not null default 0,
  OriUP_ decimal(18,4) not null default 0,
  OriAmount_ decimal(18,4) not null default 0,
  CurStock_ decimal(18,4) not null default 0,
  NewStock_ decimal(18,4) not null default 0,
  Final_ bit(1) not null default 0,
  UpdateKey_ varchar(40) not null default ''
);
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS ProductCode_ varchar(60) not null default '';
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS DefaultCW_ varchar(30) not null default '';
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';

CREATE TABLE IF NOT EXISTS TranHAE (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Type_ int not null default 0,
  TBNo_ varchar(30) not null default '',
  It_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  OldStock_ decimal(18,4) not null default 0,
  CWCode_ varchar(30) not null default '',
  Num_ decimal(18,4) not null default 0,
  SalesCode_ varchar(30) not null default '',
  Remark_ varchar(255) not null default '',
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateKey_ varchar(40) not null default ''
);
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranHAE ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;

-- The stock ledger and the tables the ledger's helpers read, spelled as the code spells them.

-- Products (商品); UseLotNumber_ keeps the product's stock by lot numbers.
CREATE TABLE IF NOT EXISTS PartInfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Brand_ varchar(30) not null default '',
  Class1_ varchar(30) not null default '',
  Class2_ varchar(30) not null default '',
  Class3_ varchar(30) not null default '',
  ObjType_ varchar(30) not null default '',
  Desc_ varchar(80) not null default '',
  Spec_ varchar(120) not null default '',
  PYCode_ varchar(80) not null default '',
  Barcode_ varchar(30) not null default '',
  OldBarcode_ varchar(30) not null default '',
  IDCode_ varchar(30) not null default '',
  BoxCode_ varchar(30) not null default '',
  PushMonth_ int not null default 0,
  Unit_ varchar(10) not null default '',
  BoxUnit_ varchar(10) not null default '',
  ReadmeUrl_ varchar(255) not null default '',
  InUP_ decimal(18,4) not null default 0,
  ListUP_ decimal(18,4) not null default 0,
  UPControl_ int not null default 0,
  CWCode_ varchar(30) not null default '',
  DefaultCW_ varchar(30) not null default '',
  Volume_ decimal(18,4) not null default 0,
  Weight_ decimal(18,4) not null default 0,
  UseLotNumber_ bit(1) not null default 0,
  Remark_ varchar(255) not null default '',
  unique key uk_PartInfo (CorpNo_, Code_)
);
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS OutUP_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS OutUP2_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS CostUP_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Classify_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Used_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS PartSource_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS PartType_ varchar(30) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS EnDesc_ varchar(80) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS EnSpec_ varchar(120) not null default '';
-- a product without a box quantity has 1 (lines divide by it); ALTER COLUMN for databases made before.
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS BoxNum_ int not null default 1;
ALTER TABLE PartInfo ALTER COLUMN BoxNum_ SET DEFAULT 1;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS AllowDiscount_ int not null default 1;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS ShareRate_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS DullStock_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS ForecastCountMRP_ bit(1) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS WarrantyDay_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS SupCode_ varchar(30) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS OldCode_ varchar(30) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS PurFrontDay_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS ForbidPur_ bit(1) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS DeliveryCycle_ int not null default 0;

-- The stock of each product in all warehouses together, as it is now.
CREATE TABLE IF NOT EXISTS PartStock (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  CWCode_ varchar(30) not null default '',
  UPControl_ int not null default 0,
  InUP_ decimal(18,4) not null default 0,
  OutUP_ decimal(18,4) not null default 0,
  OutUP2_ decimal(18,4) not null default 0,
  ListUP_ decimal(18,4) not null default 0,
  InitStock_ decimal(18,4) not null default 0,
  Stock_ decimal(18,4) not null default 0,
  AvaiStock_ decimal(18,4) not null default 0,
  Surplus_ decimal(18,4) not null default 0,
  WarnNum_ decimal(18,4) not null default 0,
  MaxStock_ decimal(18,4) not null default 0,
  PurNum_ decimal(18,4) not null default 0,
  OrdNum_ decimal(18,4) not null default 0,
  PlanNum_ decimal(18,4) not null default 0,
  MakeNum_ decimal(18,4) not null default 0,
  ForecastNum_ decimal(18,4) not null default 0,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateKey_ varchar(40) not null default '',
  unique key uk_PartStock (CorpNo_, Code_)
);

-- The stock of each product per warehouse and month (YM_ is yyyyMM): opening InitStock_,
-- closing Stock_, and the month's movements.
CREATE TABLE IF NOT EXISTS StockNum (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  YM_ int not null,
  PartCode_ varchar(30) not null,
  CWCode_ varchar(30) not null,
  CostUP_ decimal(18,4) not null default 0,
  InitStock_ decimal(18,4) not null default 0,
  Stock_ decimal(18,4) not null default 0,
  AvaiStock_ decimal(18,4) not null default 0,
  InNum_ decimal(18,4) not null default 0,
  InAmount_ decimal(18,4) not null default 0,
  InRetNum_ decimal(18,4) not null default 0,
  InRetAmount_ decimal(18,4) not null default 0,
  OutNum_ decimal(18,4) not null default 0,
  OutAmount_ decimal(18,4) not null default 0,
  OutRetNum_ decimal(18,4) not null default 0,
  OutRetAmount_ decimal(18,4) not null default 0,
  BRNum_ decimal(18,4) not null default 0,
  BRAmount_ decimal(18,4) not null default 0,
  AdjuNum_ decimal(18,4) not null default 0,
  AdjuAmount_ decimal(18,4) not null default 0,
  AHNum_ decimal(18,4) not null default 0,
  AHAmount_ decimal(18,4) not null default 0,
  ALNum_ decimal(18,4) not null default 0,
  ALAmount_ decimal(18,4) not null default 0,
  SafeStock_ decimal(18,4) not null default 0,
  UpSafeStock_ decimal(18,4) not null default 0,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_StockNum (CorpNo_, PartCode_, CWCode_, YM_)
);

-- The log of stock changes (库存修改日志); Status_ is the document's status after the change
-- (0 draft, 1 confirmed).
CREATE TABLE IF NOT EXISTS StockNumLog (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  TBDate_ date,
  PartCode_ varchar(30) not null,
  CWCode_ varchar(30) not null default '',
  Status_ int not null default 0,
  CurStock_ decimal(18,4) not null default 0,
  InNum_ decimal(18,4) not null default 0,
  OutNum_ decimal(18,4) not null default 0,
  NewStock_ decimal(18,4) not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  key ix_StockNumLog (CorpNo_, PartCode_, TBDate_)
);

-- The running numbers of new document numbers, per corp, kind of document and day (yyMMdd).
CREATE TABLE IF NOT EXISTS TBNoSerial (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(4) not null,
  Date_ varchar(6) not null,
  Serial_ int not null default 0,
  unique key uk_TBNoSerial (CorpNo_, TB_, Date_)
);

-- Customers (客户); OutUPLevel_ is the sales price they buy at (0 零售价, 1 批发价, 2 出厂价).
CREATE TABLE IF NOT EXISTS cusinfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  ShortName_ varchar(50) not null default '',
  Contact_ varchar(30) not null default '',
  Address_ varchar(255) not null default '',
  Tel1_ varchar(30) not null default '',
  Mobile_ varchar(30) not null default '',
  OutUPLevel_ int not null default 0,
  unique key uk_cusinfo (CorpNo_, Code_)
);
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS VineCorp_ varchar(10) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Name_ varchar(80) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS CusType_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) not null default 1;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS SalesArea_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS SalesMode_ int not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Fax_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Email_ varchar(60) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Area1_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Area2_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Area3_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Area4_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Area5_ varchar(255) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS JYAddress_ varchar(255) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS FreightWay_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS ERPCode_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS ERPSalesCode_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS TaxNo_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS AllowAmount_ decimal(18,4) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS PayType_ int not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS MonthDay_ int not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS ArDay_ int not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS GetLastUP_ bit(1) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS PayForFast_ bit(1) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Disable_ bit(1) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;

-- Departments (部门).
CREATE TABLE IF NOT EXISTS Dept (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Name_ varchar(50) not null default '',
  unique key uk_Dept (CorpNo_, Code_)
);
-- the department's running amount of confirmed stock counts (盘点金额)
ALTER TABLE Dept ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) not null default 0;

-- What each customer owes per currency at the end of a month (YM_ is yyyyMM).
CREATE TABLE IF NOT EXISTS ARTotal (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  YM_ int not null,
  CusCode_ varchar(30) not null,
  Currency_ varchar(10) not null default 'CNY',
  EndAmount_ decimal(18,4) not null default 0,
  unique key uk_ARTotal (CorpNo_, CusCode_, Currency_, YM_)
);

-- Movements of lots (批号): Type_ 0 in, 1 out; an out row names its lot's receipt in SrcNo_.
CREATE TABLE IF NOT EXISTS t_lotno_detail (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  PartCode_ varchar(30) not null,
  LotNo_ varchar(60) not null,
  TBNo_ varchar(30) not null,
  TBDate_ date,
  Type_ int not null default 0,
  Num_ decimal(18,4) not null default 0,
  UsedNum_ decimal(18,4) not null default 0,
  CWCode_ varchar(30) not null default '',
  Final_ bit(1) not null default 0,
  SrcNo_ varchar(30) not null default '',
  key ix_t_lotno_detail (CorpNo_, PartCode_, LotNo_, TBNo_)
);

-- The totals of each lot (批号) of a product.
CREATE TABLE IF NOT EXISTS t_lotno_total (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  PartCode_ varchar(30) not null,
  LotNo_ varchar(60) not null,
  InNum_ decimal(18,4) not null default 0,
  OutNum_ decimal(18,4) not null default 0,
  FirstInDate_ date,
  FirstInNo_ varchar(30) not null default '',
  LastOutDate_ datetime,
  LastOutNo_ varchar(30) not null default '',
  unique key uk_t_lotno_total (CorpNo_, PartCode_, LotNo_)
);
ALTER TABLE t_lotno_total ADD COLUMN IF NOT EXISTS ProductionDate_ date;

-- The boxes of the receipts (分箱维护信息), one lot number each: the lot's grade Reject_ (1 合格,
-- 2 让步接收, 3 不合格, 4 废品) and its cause Cause_.
CREATE TABLE IF NOT EXISTS t_proday_detail (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  PartCode_ varchar(30) not null,
  RealityPartCode_ varchar(30) not null default '',
  OrdNo_ varchar(30) not null default '',
  OrdIt_ int not null default 0,
  BoxNo_ varchar(10) not null default '',
  LotNo_ varchar(60) not null default '',
  Num_ decimal(18,4) not null default 0,
  CompensateNum_ decimal(18,4) not null default 0,
  RC_ varchar(30) not null default '',
  FK_ varchar(30) not null default '',
  FAW_ varchar(30) not null default '',
  JTS_ varchar(30) not null default '',
  EnDesc_ varchar(255) not null default '',
  GrossWeight_ decimal(18,4) not null default 0,
  NetWeight_ decimal(18,4) not null default 0,
  Reject_ int not null default 0,
  Cause_ varchar(255) not null default '',
  Remark_ varchar(255) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  key ix_t_proday_detail (CorpNo_, PartCode_, LotNo_)
);

-- Suppliers (供应商); VineCorp_ is the supplier's own corp when it is a corp of this program.
CREATE TABLE IF NOT EXISTS supinfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  ShortName_ varchar(50) not null default '',
  VineCorp_ varchar(10) not null default '',
  Discount_ decimal(18,4) not null default 1,
  unique key uk_supinfo (CorpNo_, Code_)
);
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Name_ varchar(80) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS CusType_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS OutUPLevel_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS SalesArea_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS SalesMode_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Contact_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Tel1_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Mobile_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Fax_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Email_ varchar(60) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Address_ varchar(255) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS JYAddress_ varchar(255) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS ERPCode_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS ERPSalesCode_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS TaxRate_ decimal(18,4) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS TaxType_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS PayType_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS PayClass_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS PayDays_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS SupType_ int not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS ObjType_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS AllowCreatePart_ bit(1) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS GetLastUP_ bit(1) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS PayForFast_ bit(1) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Disable_ bit(1) not null default 0;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS SupAccountNo_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS SupAccountBank_ varchar(80) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;

-- In a supplier's corp (CorpNo_): its product PartCode_ is the product CusPart_ of its customer
-- CusCode_, whose corp is CusCorpNo_.
CREATE TABLE IF NOT EXISTS part_cus (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  CusCode_ varchar(30) not null default '',
  CusCorpNo_ varchar(10) not null default '',
  PartCode_ varchar(30) not null,
  CusPart_ varchar(30) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  key ix_part_cus (CorpNo_, CusCorpNo_, PartCode_)
);

-- Transfers (调拨单, AH) and assemblies (拆装单, AL).
CREATE TABLE IF NOT EXISTS TranB3H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  DeptCode_ varchar(30) not null default '',
  ManageNo_ varchar(30) not null default ''
);
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS ERPControl_ int not null default 0;

CREATE TABLE IF NOT EXISTS TranD2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  DeptCode_ varchar(30) not null default '',
  ManageNo_ varchar(30) not null default ''
);

-- Products of the suppliers a corp maps to its own (its product PartCode_ is the supplier's SupPart_).
CREATE TABLE IF NOT EXISTS part_sup (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  SupCode_ varchar(30) not null default '',
  SupCorpNo_ varchar(10) not null default '',
  PartCode_ varchar(30) not null,
  SupPart_ varchar(30) not null default '',
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime
);

-- The automatic safety stock of the products per warehouse (t_safestock_compute, SafestockComputeEntity).
CREATE TABLE IF NOT EXISTS t_safestock_compute (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  PartCode_ varchar(30) not null,
  CWCode_ varchar(30) not null,
  DayAvgSaleNum_ decimal(18,4) not null default 0,
  SafeStock_ decimal(18,4) not null default 0,
  UpSafeStock_ decimal(18,4) not null default 0,
  SafeCycle_ decimal(18,4) not null default 0,
  UpSafeCycle_ decimal(18,4) not null default 0,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  unique key uk_t_safestock_compute (CorpNo_, PartCode_, CWCode_)
);

-- The columns of the grids a user chose to show (表格自定义), per page.
CREATE TABLE IF NOT EXISTS t_user_grid_columns (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  UserCode_ varchar(30) not null,
  PageCode_ varchar(60) not null,
  Field_ varchar(60) not null,
  Name_ varchar(60) not null default '',
  Visible_ bit(1) not null default 1
);

-- The optional menus (选购菜单) a corp has ordered.
CREATE TABLE IF NOT EXISTS CusMenus (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(60) not null
);

-- Stock check reports (盘点报告单): a product's book stock in a warehouse on the booking day
-- against the counted stock; status_ 0 waits, 1 made the count document tbno_, -1 needs none.
CREATE TABLE IF NOT EXISTS t_stock_check_report (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  report_no_ varchar(20) not null,
  tb_date_ date,
  part_code_ varchar(30) not null,
  cw_code_ varchar(30) not null,
  work_date_ date,
  cur_stock_ decimal(18,4) not null default 0,
  rea_stock_ decimal(18,4) not null default 0,
  num_ decimal(18,4) not null default 0,
  in_num_ decimal(18,4) not null default 0,
  out_num_ decimal(18,4) not null default 0,
  status_ int not null default 0,
  tbno_ varchar(30) not null default '',
  key ix_t_stock_check_report (corp_no_, report_no_, part_code_, cw_code_)
);

-- The movements a stock check report counted after its day (异动明细); type_ 1 in, 0 out.
CREATE TABLE IF NOT EXISTS t_stock_change_detail (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  report_no_ varchar(20) not null,
  tb_date_ date,
  tbno_ varchar(30) not null,
  it_ int not null default 0,
  part_code_ varchar(30) not null,
  cw_code_ varchar(30) not null,
  type_ bit(1) not null default 0,
  num_ decimal(18,4) not null default 0,
  key ix_t_stock_change_detail (corp_no_, report_no_, tbno_, it_)
);

-- Documents handed to accounting with their state (0 draft, 1 confirmed, 2 void); to_acc_ once
-- accounting made the voucher.
CREATE TABLE IF NOT EXISTS t_ac_source_data (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_ varchar(4) not null default '',
  tb_no_ varchar(30) not null,
  tb_date_ date,
  tb_state_ int not null default 0,
  to_acc_ bit(1) not null default 0,
  update_time_ datetime,
  unique key uk_t_ac_source_data (corp_no_, tb_no_)
);

-- The months accounting closed for business (yyyyMM); their documents may no longer change.
CREATE TABLE IF NOT EXISTS ACLockedSet (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  YM_ varchar(6) not null,
  BusinessClose_ bit(1) not null default 0,
  unique key uk_ACLockedSet (CorpNo_, YM_)
);

-- The sign-offs (签核) of documents: Status_ 0 waiting, 1 agreed, 2 refused, 3 cancelled.
CREATE TABLE IF NOT EXISTS WorkFlowH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(4) not null default '',
  TBNo_ varchar(30) not null,
  Subject_ varchar(255) not null default '',
  Remark_ varchar(255) not null default '',
  Data_ varchar(255) not null default '',
  Status_ int not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  key ix_WorkFlowH (CorpNo_, TBNo_)
);

-- The steps of a sign-off, one per checking user; Status_ as in WorkFlowH.
CREATE TABLE IF NOT EXISTS WorkFlowB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  CheckUser_ varchar(30) not null default '',
  Status_ int not null default 0,
  CheckRemark_ varchar(255) not null default '',
  CheckDate_ datetime,
  key ix_WorkFlowB (CorpNo_, TBNo_)
);

-- Changes of the available quantity of products sold by forecast teams (可用量变更日志).
CREATE TABLE IF NOT EXISTS t_forecast_num_log (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  part_code_ varchar(30) not null,
  tb_no_ varchar(30) not null default '',
  num_ decimal(18,4) not null default 0,
  remark_ varchar(80) not null default '',
  app_user_ varchar(30) not null default '',
  app_date_ datetime
);

-- The documents to synchronise with the ERP (SyncERP): the document as JSON (DataIn_), its
-- project (ProjCode_) and Status_ (SyncStatus: 0 waiting, 1 done, 2 failed).
CREATE TABLE IF NOT EXISTS SyncERP (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  It_ int not null default 0,
  ProjCode_ varchar(30) not null default '',
  TBNo_ varchar(30) not null default '',
  DataIn_ longtext not null,
  Status_ int not null default 0,
  Remark_ varchar(255) not null default '',
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  key ix_SyncERP (CorpNo_, Status_)
);

-- The corp's bank accounts (Remark_ is the account number).
CREATE TABLE IF NOT EXISTS scmbank (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Name_ varchar(80) not null default '',
  Remark_ varchar(80) not null default ''
);

-- Currencies and their current rate (NewRate_).
CREATE TABLE IF NOT EXISTS currencyh (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(10) not null,
  NewRate_ decimal(18,6) not null default 1
);

-- Serial numbers of the products, as the ERP gives them.
CREATE TABLE IF NOT EXISTS partserialnumber (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  PartCode_ varchar(30) not null,
  SerialNumber_ varchar(60) not null,
  key ix_partserialnumber (CorpNo_, PartCode_, SerialNumber_)
);

-- Payments to suppliers (付款单, AP) and their lines.
CREATE TABLE IF NOT EXISTS APCashH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null,
  TBDate_ date,
  DueDate_ date,
  ObjCode_ varchar(30) not null default '',
  ObjName_ varchar(50) not null default '',
  Subject_ varchar(80) not null default '',
  Offset_ bit(1) not null default 0,
  CostCorpNo_ varchar(10) not null default '',
  SupAccountNo_ varchar(30) not null default '',
  SupAccountBank_ varchar(80) not null default '',
  BankName_ varchar(80) not null default '',
  OriAmount_ decimal(18,4) not null default 0,
  Currency_ varchar(10) not null default '',
  ExRate_ decimal(18,6) not null default 1,
  ManageNo_ varchar(30) not null default '',
  SalesCode_ varchar(30) not null default '',
  Remark_ varchar(255) not null default '',
  Status_ int not null default 0,
  Final_ bit(1) not null default 0,
  Lock_ bit(1) not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_APCashH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS APCashB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  Subject_ varchar(80) not null default '',
  Amount_ decimal(18,4) not null default 0,
  SrcNo_ varchar(30) not null default '',
  key ix_APCashB (CorpNo_, TBNo_)
);

-- Receipts from customers (收款单, AR) and their lines.
CREATE TABLE IF NOT EXISTS ARCashH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null,
  TBDate_ date,
  DueDate_ date,
  ObjCode_ varchar(30) not null default '',
  ObjName_ varchar(50) not null default '',
  Subject_ varchar(80) not null default '',
  Offset_ bit(1) not null default 0,
  CostCorpNo_ varchar(10) not null default '',
  OffsetStatus_ bit(1) not null default 0,
  BankName_ varchar(80) not null default '',
  OriAmount_ decimal(18,4) not null default 0,
  Currency_ varchar(10) not null default '',
  ExRate_ decimal(18,6) not null default 1,
  ManageNo_ varchar(30) not null default '',
  SalesCode_ varchar(30) not null default '',
  Remark_ varchar(255) not null default '',
  Status_ int not null default 0,
  Final_ bit(1) not null default 0,
  Lock_ bit(1) not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_ARCashH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS ARCashB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  Subject_ varchar(80) not null default '',
  Amount_ decimal(18,4) not null default 0,
  SrcNo_ varchar(30) not null default '',
  key ix_ARCashB (CorpNo_, TBNo_)
);

-- Expense documents (费用报销单, RA RB PA PB) and their lines.
CREATE TABLE IF NOT EXISTS APDeptH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null,
  TBDate_ date,
  DueDate_ date,
  DeptCode_ varchar(30) not null default '',
  AccCode_ varchar(30) not null default '',
  BankName_ varchar(80) not null default '',
  OriAmount_ decimal(18,4) not null default 0,
  Currency_ varchar(10) not null default '',
  ExRate_ decimal(18,6) not null default 1,
  ManageNo_ varchar(30) not null default '',
  SalesCode_ varchar(30) not null default '',
  Remark_ varchar(255) not null default '',
  Status_ int not null default 0,
  Final_ bit(1) not null default 0,
  Lock_ bit(1) not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_APDeptH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS APDeptB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  Subject_ varchar(80) not null default '',
  OriAmount_ decimal(18,4) not null default 0,
  Final_ bit(1) not null default 0,
  Remark_ varchar(255) not null default '',
  key ix_APDeptB (CorpNo_, TBNo_)
);

-- Lines of the customers' statements (对账单): the receivable of a source document and what the ERP billed.
CREATE TABLE IF NOT EXISTS CRBillB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  It_ int not null default 0,
  SrcNo_ varchar(30) not null default '',
  Amount_ decimal(18,4) not null default 0,
  BillAmount_ decimal(18,4) not null default 0,
  ARStatus_ int not null default 0,
  Final_ bit(1) not null default 0
);

-- Options of each kind of document of a corp (单据参数): the department new documents belong to.
CREATE TABLE IF NOT EXISTS TBOptions (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null,
  DeptCode_ varchar(30) not null default '',
  unique key uk_TBOptions (CorpNo_, TB_)
);
-- whether drafts may be printed, and the sign-off workflow (签核): its class and checking user
ALTER TABLE TBOptions ADD COLUMN IF NOT EXISTS AllowDraftPrint_ bit(1) not null default 1;
ALTER TABLE TBOptions ADD COLUMN IF NOT EXISTS WorkFlowEnabled_ bit(1) not null default 0;
ALTER TABLE TBOptions ADD COLUMN IF NOT EXISTS FlowClass_ varchar(60) not null default '';
ALTER TABLE TBOptions ADD COLUMN IF NOT EXISTS FlowUser_ varchar(30) not null default '';

-- The credit limits the ERP shares for the customers, from a day on.
CREATE TABLE IF NOT EXISTS t_cus_credit_limit (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  cus_code_ varchar(30) not null,
  allow_amount_ decimal(18,4) not null default 0,
  effect_date_ date,
  update_user_ varchar(30) not null default '',
  update_time_ datetime
);
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Currency_ varchar(10) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS CostUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) not null default 1;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS UPControl_ int not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) not null default 1;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Unit1_ varchar(20) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Marque_ varchar(60) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS BoxPurchase_ bit(1) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Option_ text;
ALTER TABLE PartStock ADD COLUMN IF NOT EXISTS csm_make_num_ decimal(18,4) not null default 0;
ALTER TABLE PartStock ADD COLUMN IF NOT EXISTS csm_plan_num_ decimal(18,4) not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS SrcWHCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TarWHCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS WHCode0_ varchar(30) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS WHCode1_ varchar(30) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS ID_ varchar(40) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(10) not null default '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS SyncStatus_ int not null default 0;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS PrintTimes_ int not null default 0;

-- The lines of the transfers (TranB3H).
CREATE TABLE IF NOT EXISTS TranB3B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  Desc_ varchar(255) not null default '',
  Spec_ varchar(255) not null default '',
  Unit_ varchar(20) not null default '',
  Num_ decimal(18,4) not null default 0,
  Final_ bit(1) not null default 0,
  Remark_ varchar(255) not null default '',
  key ix_TranB3B (CorpNo_, TBNo_)
);

-- The lines of the assemblies (TranD2H); Type_ 0 goes out, 1 comes in.
CREATE TABLE IF NOT EXISTS TranD2B (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  Type_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  Desc_ varchar(255) not null default '',
  Spec_ varchar(255) not null default '',
  Unit_ varchar(20) not null default '',
  Num_ decimal(18,4) not null default 0,
  OriUP_ decimal(18,4) not null default 0,
  OriAmount_ decimal(18,4) not null default 0,
  Final_ bit(1) not null default 0,
  Remark_ varchar(255) not null default '',
  key ix_TranD2B (CorpNo_, TBNo_)
);
-- Type_ is the line's direction as the code reads and writes it, a boolean (true comes in).
ALTER TABLE TranD2B MODIFY COLUMN Type_ bit(1) not null default 0;
ALTER TABLE TranD2B ADD COLUMN IF NOT EXISTS CurStock_ decimal(18,4) not null default 0;
ALTER TABLE TranD2B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranD2B ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) not null default '';

-- The bills of materials (BOM): a head (BOML1) of the product PartCode_ and its materials (BOMB).
CREATE TABLE IF NOT EXISTS BOML1 (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  PartCode_ varchar(30) not null,
  Final_ bit(1) not null default 0
);

CREATE TABLE IF NOT EXISTS BOMB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  PartCode_ varchar(30) not null
);

-- The outbound documents of the cloud warehouse (出库单), head and lines.
CREATE TABLE IF NOT EXISTS outbound_h (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  tb_date_ date,
  final_ bit(1) not null default 0
);

CREATE TABLE IF NOT EXISTS outbound_b (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  part_code_ varchar(30) not null,
  num_ decimal(18,4) not null default 0,
  final_ bit(1) not null default 0
);

-- The receive/dispatch categories (收发类别档案): type_ 0 收, 1 发.
CREATE TABLE IF NOT EXISTS t_receive_dispatch (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  code_ varchar(30) not null,
  name_ varchar(60) not null default '',
  type_ int not null default 0,
  tag1_ varchar(60) not null default '',
  tag2_ varchar(60) not null default '',
  tag3_ varchar(60) not null default '',
  remark_ varchar(255) not null default '',
  unique key uk_t_receive_dispatch (corp_no_, code_)
);

-- The offset accounts of stock (存货对方科目) by receive/dispatch category and department.
CREATE TABLE IF NOT EXISTS t_stock_offset_account (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  rd_code_ varchar(30) not null,
  dept_code_ varchar(30) not null default '',
  acc_code_ varchar(30) not null,
  acc_name_ varchar(60) not null default ''
);

-- The names a corp gives to the spare fields of a function's records (TCode_), when enabled.
CREATE TABLE IF NOT EXISTS t_salary_func_col_define (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TCode_ varchar(60) not null,
  Field_ varchar(30) not null,
  Name_ varchar(60) not null default '',
  Enable_ bit(1) not null default 0
);

-- The cost price of each product per month (ym_ is yyyyMM): at the opening and at the end.
CREATE TABLE IF NOT EXISTS t_stock_cost_total (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  ym_ varchar(6) not null,
  part_code_ varchar(30) not null,
  init_inup_ decimal(18,4) not null default 0,
  inup_ decimal(18,4) not null default 0,
  unique key uk_t_stock_cost_total (corp_no_, ym_, part_code_)
);

-- The split products (拆零商品) registered to go back to their maker (ClproductEntity).
CREATE TABLE IF NOT EXISTS CLProduct (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  TBDate_ date,
  It_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  Desc_ varchar(255) not null default '',
  Spec_ varchar(255) not null default '',
  Unit_ varchar(20) not null default '',
  Num_ decimal(18,4) not null default 0,
  GoodUP_ decimal(18,4) not null default 0,
  OriUP_ decimal(18,4) not null default 0,
  OriAmount_ decimal(18,4) not null default 0,
  Remark_ varchar(255) not null default '',
  IsReturn_ bit(1) not null default 0,
  RetureDate_ datetime,
  Finish_ int not null default 0,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_CLProduct (CorpNo_, TBNo_)
);

-- The security codes (防伪码) of the products: Status_ 0 scanned in on a draft, 1 in stock, 2 gone
-- out, 3 scrapped; ALNo_/ALIt_/ALType_ (in, out) the assembly line that scanned it.
CREATE TABLE IF NOT EXISTS partsecurity (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  SecurityCode_ varchar(100) not null,
  PartCode_ varchar(30) not null default '',
  CWCode_ varchar(30) not null default '',
  Status_ int not null default 0,
  ALNo_ varchar(30) not null default '',
  ALIt_ int not null default 0,
  ALType_ varchar(10) not null default '',
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_partsecurity (CorpNo_, SecurityCode_)
);
ALTER TABLE partsecurity ADD COLUMN IF NOT EXISTS BRNo_ varchar(30) not null default '';
ALTER TABLE partsecurity ADD COLUMN IF NOT EXISTS BRIt_ int not null default 0;
ALTER TABLE partsecurity ADD COLUMN IF NOT EXISTS OutBoxCode_ varchar(60) not null default '';
ALTER TABLE partsecurity ADD COLUMN IF NOT EXISTS AHNo_ varchar(30) not null default '';
ALTER TABLE partsecurity ADD COLUMN IF NOT EXISTS AHIt_ int not null default 0;

-- The scans of security codes on document lines; Final_ once the document has taken effect.
CREATE TABLE IF NOT EXISTS transecurity (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  TBDate_ date,
  ObjCode_ varchar(30) not null default '',
  CWCode_ varchar(30) not null default '',
  PartCode_ varchar(30) not null default '',
  SecurityCode_ varchar(100) not null,
  Remark_ varchar(255) not null default '',
  Final_ bit(1) not null default 0,
  key ix_transecurity (CorpNo_, TBNo_, It_)
);
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS RDCode_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ItemCode_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ToCost_ bit(1) not null default 0;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS OrdNo_ varchar(30) not null default '';
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS OrdIt_ int not null default 0;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,6) not null default 1;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) not null default 0;
-- the prefix of the lot numbers of the department's receipts (分箱批号)
ALTER TABLE Dept ADD COLUMN IF NOT EXISTS Remark_ varchar(255) not null default '';

-- The scanning check (扫描检验) of a document's lines: the quantity and how many were scanned.
CREATE TABLE IF NOT EXISTS inspection (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  PartCode_ varchar(30) not null default '',
  Num_ decimal(18,4) not null default 0,
  CheckNum_ decimal(18,4) not null default 0
);

-- The files attached to the documents (夹带附档) of a screen (FormId_).
CREATE TABLE IF NOT EXISTS t_upload_file (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  FormId_ varchar(60) not null,
  TBNo_ varchar(30) not null,
  Name_ varchar(255) not null default '',
  Size_ bigint not null default 0,
  Content_ longblob,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime
);

-- The accounting items (核算项目) the other issues name (TranC2H.ItemCode_).
CREATE TABLE IF NOT EXISTS t_accounting_item (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  code_ varchar(30) not null,
  name_ varchar(80) not null default ''
);

-- The receipts (AQ) and issues (BQ) a cloud warehouse corp (corp_no_) keeps of the goods of a
-- client corp (entrust_corp_no_); status_ 1 is effective.
CREATE TABLE IF NOT EXISTS t_csm_tran_h (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_ varchar(2) not null,
  tb_no_ varchar(30) not null,
  tb_date_ date,
  entrust_corp_no_ varchar(10) not null,
  status_ int not null default 0
);

-- Their lines; to_tb_no_ is the client's document a line was taken into.
CREATE TABLE IF NOT EXISTS t_csm_tran_b (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  it_ int not null default 0,
  part_code_ varchar(30) not null default '',
  desc_ varchar(255) not null default '',
  spec_ varchar(255) not null default '',
  unit_ varchar(20) not null default '',
  num_ decimal(18,4) not null default 0,
  to_tb_no_ varchar(30) not null default ''
);
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS TakeNum_ decimal(18,4) not null default 0;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS UPControl_ int not null default 0;
ALTER TABLE t_lotno_detail ADD COLUMN IF NOT EXISTS STCode_ varchar(30) not null default '';
ALTER TABLE t_lotno_detail ADD COLUMN IF NOT EXISTS LotNoFinalTime_ datetime;
ALTER TABLE t_lotno_total ADD COLUMN IF NOT EXISTS SurplusNum_ decimal(18,4) not null default 0;
-- where the lot numbers of the documents come from: 2 the order number, 3 the management number
ALTER TABLE TBOptions ADD COLUMN IF NOT EXISTS LotNoSource_ int not null default 1;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS SBNo_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS ScanStatus_ int not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS FastMail_ varchar(60) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Logistics_ varchar(60) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS FreightWay_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Profit_ decimal(18,4) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS SendMsgOnce_ bit(1) not null default 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Contact_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Tel_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Address_ varchar(255) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) not null default 1;
ALTER TABLE TranB1B ALTER COLUMN Rate1_ SET DEFAULT 1;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS CostUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS OrdNo_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS OrdIt_ int not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS UPControl_ int not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS EndWHCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS SrcCWCode_ varchar(30) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS TarCWCode_ varchar(30) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS ArrivalNum_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS IsFinish_ bit(1) not null default 0;

-- Picking lists (备货单, SN): the sales invoices of one receiving customer stocked up and shipped
-- together (TranB1H.SBNo_); ScanStatus_ 0 不需备货 .. 4 备货结案, Status_ -1 void.
CREATE TABLE IF NOT EXISTS ScanBCT (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TB_ varchar(2) not null default '',
  TBNo_ varchar(30) not null,
  TBDate_ date,
  CusCode_ varchar(30) not null default '',
  BCNo_ varchar(255) not null default '',
  ManageNo_ varchar(255) not null default '',
  Amount_ decimal(18,4) not null default 0,
  TNum_ decimal(18,4) not null default 0,
  ScanStatus_ int not null default 0,
  Status_ int not null default 0,
  Remark_ varchar(255) not null default '',
  Logistics_ varchar(255) not null default '',
  FastMail_ varchar(255) not null default '',
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  UpdateUser_ varchar(30) not null default '',
  UpdateDate_ datetime,
  unique key uk_ScanBCT (CorpNo_, TBNo_)
);

-- The boxes of a picking list (BoxNo_ is area-NNN) and their weights.
CREATE TABLE IF NOT EXISTS ScanBCH (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  SBNo_ varchar(30) not null,
  BoxNo_ varchar(30) not null,
  ScanSite_ varchar(1) not null default '',
  ScanUser_ varchar(30) not null default '',
  ScanDate_ datetime,
  Wight_ decimal(18,4) not null default 0,
  WightUser_ varchar(30) not null default '',
  TNum_ decimal(18,4) not null default 0,
  Final_ bit(1) not null default 0,
  IsList_ bit(1) not null default 0,
  Remark_ varchar(255) not null default '',
  NetWeight_ decimal(18,4) not null default 0,
  GrossWeight_ decimal(18,4) not null default 0,
  Length_ decimal(18,4) not null default 0,
  Width_ decimal(18,4) not null default 0,
  Height_ decimal(18,4) not null default 0,
  PNum_ decimal(18,4) not null default 0,
  UpdateKey_ varchar(40) not null default '',
  key ix_ScanBCH (CorpNo_, SBNo_, BoxNo_)
);

-- The products scanned into a box of a picking list.
CREATE TABLE IF NOT EXISTS ScanBCB (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  SBNo_ varchar(30) not null,
  BoxNo_ varchar(30) not null,
  It_ int not null default 0,
  PartCode_ varchar(30) not null,
  Brand_ varchar(30) not null default '',
  Desc_ varchar(255) not null default '',
  Spec_ varchar(255) not null default '',
  Unit_ varchar(20) not null default '',
  Num_ decimal(18,4) not null default 0,
  CartonNo_ varchar(30) not null default '',
  Final_ bit(1) not null default 0,
  UpdateKey_ varchar(40) not null default '',
  key ix_ScanBCB (CorpNo_, SBNo_, BoxNo_)
);

-- The serial numbers packed into the boxes of a picking list (TBNo_), once each.
CREATE TABLE IF NOT EXISTS ScanBCBarcode (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null,
  It_ int not null default 0,
  BoxNo_ varchar(30) not null default '',
  PartCode_ varchar(30) not null default '',
  Barcode_ varchar(60) not null,
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime,
  key ix_ScanBCBarcode (CorpNo_, Barcode_)
);

-- The text messages sent to customers.
CREATE TABLE IF NOT EXISTS NotifyHistory (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Name_ varchar(80) not null default '',
  Mobile_ varchar(30) not null default '',
  Text_ varchar(500) not null default '',
  AppUser_ varchar(30) not null default '',
  AppDate_ datetime
);

-- The stocking table (商品备货表) of each site (Group_ of stockcwlist), worked out by
-- SvrTaskPartPackingStock.
CREATE TABLE IF NOT EXISTS t_part_packing_stock (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Group_ varchar(30) not null,
  PartCode_ varchar(30) not null,
  Stock_ decimal(18,4) not null default 0,
  OverseaStock_ decimal(18,4) not null default 0,
  PurNum_ decimal(18,4) not null default 0,
  BoxNum_ decimal(18,4) not null default 0,
  DayTarget_ decimal(18,4) not null default 0,
  DayTarget7_ decimal(18,4) not null default 0,
  DayTarget30_ decimal(18,4) not null default 0,
  ConsignAvaiStock_ decimal(18,4) not null default 0,
  ConsignStock_ decimal(18,4) not null default 0,
  FBASaleDays_ decimal(18,4) not null default 0,
  ConsignSaleDays_ decimal(18,4) not null default 0,
  TSaleDays_ decimal(18,4) not null default 0,
  VirtualWayNum_ decimal(18,4) not null default 0,
  StockLackDate_ date,
  SuggestShipDate1_ date,
  SuggestShipNum1_ decimal(18,4) not null default 0,
  WarnDays1_ int not null default 0,
  SuggestDate1_ date,
  SuggestShipDate2_ date,
  SuggestShipNum2_ decimal(18,4) not null default 0,
  WarnDays2_ int not null default 0,
  SuggestDate2_ date,
  SuggestShipDate3_ date,
  SuggestShipNum3_ decimal(18,4) not null default 0,
  WarnDays3_ int not null default 0,
  SuggestDate3_ date,
  UpdateDate_ datetime,
  key ix_part_packing_stock (CorpNo_, Group_, PartCode_)
);

-- The batches of a product on their way to a site (the transfers not yet arrived).
CREATE TABLE IF NOT EXISTS t_part_packing_way (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Group_ varchar(30) not null,
  PartCode_ varchar(30) not null,
  It_ int not null default 0,
  AHDate_ date,
  WayStock_ decimal(18,4) not null default 0,
  ArrivalDate_ date,
  WayStockWarn_ decimal(18,4) not null default 0,
  key ix_part_packing_way (CorpNo_, Group_, PartCode_)
);

-- Len(text): the number of characters of a text, the function the SQL of the picking lists calls.
CREATE FUNCTION IF NOT EXISTS Len(s text) RETURNS int DETERMINISTIC RETURN CHAR_LENGTH(s);
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS ID_ varchar(40) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(10) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS RDCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TrackNo_ varchar(60) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS SyncStatus_ int not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS WayStatus_ int not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS PrintTimes_ int not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS Logistics_ varchar(60) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS FastMail_ varchar(60) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS DestinationCWCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TWeight_ decimal(18,4) not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS LogisticsWeight_ decimal(18,4) not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TBoxNumber_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Unit1_ varchar(20) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) not null default 1;
ALTER TABLE TranB3B ALTER COLUMN Rate1_ SET DEFAULT 1;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS LotNo_ varchar(60) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS PostCode_ varchar(30) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS WayDays_ int not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS BoxGauge_ varchar(60) not null default '';
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS IsPay_ bit(1) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Weight_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS Volume_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS BoxNumber_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) not null default 0;
ALTER TABLE TranB3B ADD COLUMN IF NOT EXISTS ArrivalCWCode_ varchar(30) not null default '';

-- The products of the skus of the overseas warehouses.
CREATE TABLE IF NOT EXISTS t_part_way_sku (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Sku_ varchar(60) not null,
  PartCode_ varchar(30) not null
);

-- Inbound applications (入库申请单) a cloud warehouse corp keeps for its client corps' documents (src_no_).
CREATE TABLE IF NOT EXISTS inbound_apply_h (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  tb_date_ date,
  entrust_code_ varchar(10) not null default '',
  src_no_ varchar(30) not null default '',
  wh_code_ varchar(30) not null default '',
  remark_ varchar(255) not null default '',
  status_ int not null default 0
);

CREATE TABLE IF NOT EXISTS inbound_apply_b (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  it_ int not null default 0,
  part_code_ varchar(30) not null default '',
  desc_ varchar(255) not null default '',
  spec_ varchar(255) not null default '',
  unit_ varchar(20) not null default '',
  num_ decimal(18,4) not null default 0
);

-- Outbound applications (出库申请单) a cloud warehouse corp keeps for its client corps' documents (origin_no_).
CREATE TABLE IF NOT EXISTS outbound_apply_h (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  tb_date_ date,
  entrust_code_ varchar(10) not null default '',
  origin_no_ varchar(30) not null default '',
  wh_code_ varchar(30) not null default '',
  manage_no_ varchar(30) not null default '',
  remark_ varchar(255) not null default '',
  status_ int not null default 0
);

CREATE TABLE IF NOT EXISTS outbound_apply_b (
  UID_ bigint auto_increment primary key,
  corp_no_ varchar(10) not null,
  tb_no_ varchar(30) not null,
  it_ int not null default 0,
  part_code_ varchar(30) not null default '',
  desc_ varchar(255) not null default '',
  spec_ varchar(255) not null default '',
  num_ decimal(18,4) not null default 0
);
