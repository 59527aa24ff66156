-- Seed rows a first start needs: one corp (100001) with one user holding every right, and
-- the corp's multi-warehouse option on, so warehouses can be added.
INSERT IGNORE INTO OurInfo (CorpNo_, ShortName_) VALUES ('100001', '示范公司');
INSERT IGNORE INTO VineOptions (CorpNo_, Code_, Name_, Value_) VALUES ('100001', 'EnableWHManage', '启用多仓别管理', 'on');
INSERT IGNORE INTO UserInfo (CorpNo_, Code_, Name_) VALUES ('100001', '10000101', '管理员');
INSERT IGNORE INTO UserRights (CorpNo_, UserCode_, Permission_, Option_) VALUES ('100001', '10000101', '*', '*');
