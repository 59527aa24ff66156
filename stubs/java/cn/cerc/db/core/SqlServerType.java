// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}
