-- Seed rows a first start needs: one corp (100001) with one user holding every right.
INSERT IGNORE INTO UserInfo (CorpNo_, Code_, Name_) VALUES ('100001', '10000101', '管理员');
INSERT IGNORE INTO UserRights (CorpNo_, UserCode_, Permission_, Option_) VALUES ('100001', '10000101', '*', '*');
