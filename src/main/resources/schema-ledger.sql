-- The stock ledger and the tables the ledger's helpers read, spelled as the code spells them.

-- Products (商品); UseLotNumber_ keeps the product's stock by lot numbers.
CREATE TABLE IF NOT EXISTS PartInfo (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Brand_ varchar(30) not null default '',
  Desc_ varchar(80) not null default '',
  Spec_ varchar(120) not null default '',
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

-- Departments (部门).
CREATE TABLE IF NOT EXISTS Dept (
  UID_ bigint auto_increment primary key,
  CorpNo_ varchar(10) not null,
  Code_ varchar(30) not null,
  Name_ varchar(50) not null default '',
  unique key uk_Dept (CorpNo_, Code_)
);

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
