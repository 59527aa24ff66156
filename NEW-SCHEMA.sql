-- Tables and columns of helper-b (SvrLotNo, TAppODToTB, pdm/crm services, SafeStock_toDA), to be merged
-- into schema.sql: each ALTER goes after the CREATE TABLE of its table.

-- A lot's production date (LotNo_AB / LotNo_AD write it); its expiry is this plus PartInfo.WarrantyDay_.
ALTER TABLE t_lotno_total ADD COLUMN IF NOT EXISTS ProductionDate_ date;

-- WarrantyDay_: the product's shelf life in days (保质期); Classify_: 1 a model product (型号商品);
-- SupCode_: the product's main supplier (主供应商).
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS WarrantyDay_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Classify_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS SupCode_ varchar(30) not null default '';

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

-- The customer's own corp when it is a corp of this program.
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS VineCorp_ varchar(10) not null default '';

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

-- The heads of the documents that move lots: partner and management number (管理编号).
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS SupCode_ varchar(30) not null default '';
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';

-- Transfers (调拨单, AH) and assemblies (拆装单, AL).
CREATE TABLE IF NOT EXISTS TranB3H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  DeptCode_ varchar(30) not null default '',
  ManageNo_ varchar(30) not null default ''
);

CREATE TABLE IF NOT EXISTS TranD2H (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  TBNo_ varchar(30) not null default '',
  DeptCode_ varchar(30) not null default '',
  ManageNo_ varchar(30) not null default ''
);

-- Sales orders: customer, salesperson, management number, status (1 confirmed).
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Status_ int not null default 0;

-- Purchase orders (采购单, DA).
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
