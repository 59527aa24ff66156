// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;

/** A service whose methods take (IHandle, DataRow|DataSet) and answer a DataSet or boolean. */
public interface IService {

    /** The work of a service that does one thing; services of several methods have none. */
    default DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no execute");
    }

}
