-- Columns read by TAppPartStock, TAppSearchWeight, TAppTranHA and UpdateSafeNum/GetMrpNum
-- (to go after the CREATE TABLE of each table in schema.sql).

-- Products: prices, kinds and settings the stock screens show.
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS OutUP_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS OutUP2_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS CostUP_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Classify_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Used_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS PartSource_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS PartType_ varchar(30) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS EnDesc_ varchar(80) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS EnSpec_ varchar(120) not null default '';
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS BoxNum_ int not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS AllowDiscount_ int not null default 1;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS ShareRate_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS DullStock_ decimal(18,4) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS ForecastCountMRP_ bit(1) not null default 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS AppDate_ datetime;

-- Sales orders (OD): the lines not yet shipped hold stock.
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OutNum_ decimal(18,4) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Final_ bit(1) not null default 0;
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Finish_ int not null default 0;

-- Sales (BC) and export sales (BE) shipped to customers.
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TB_ varchar(2) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TBDate_ date;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) not null default '';
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Status_ int not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS It_ int not null default 0;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Desc_ varchar(255) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Spec_ varchar(255) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Unit_ varchar(20) not null default '';
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) not null default 0;
