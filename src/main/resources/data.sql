-- Seed rows a first start needs: one corp (100001) with one user holding every right, and
-- the corp's multi-warehouse option on, so warehouses can be added.
INSERT IGNORE INTO OurInfo (CorpNo_, ShortName_) VALUES ('100001', '示范公司');
INSERT IGNORE INTO VineOptions (CorpNo_, Code_, Name_, Value_) VALUES ('100001', 'EnableWHManage', '启用多仓别管理', 'on');
INSERT IGNORE INTO UserInfo (CorpNo_, Code_, Name_) VALUES ('100001', '10000101', '管理员');
INSERT IGNORE INTO UserRights (CorpNo_, UserCode_, Permission_, Option_) VALUES ('100001', '10000101', '*', '*');
-- The seed user sees the documents of every salesman (the user option ShowAllCus).
INSERT INTO UserOptions (CorpNo_, UserCode_, Code_, Value_) SELECT '100001', '10000101', 'ShowAllCus', 'on'
  FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM UserOptions WHERE CorpNo_='100001' AND UserCode_='10000101' AND Code_='ShowAllCus');
