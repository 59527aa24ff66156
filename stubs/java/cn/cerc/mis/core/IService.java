// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

/** A service whose methods take (IHandle, DataRow|DataSet) and answer a DataSet or boolean. */
public interface IService {
}
