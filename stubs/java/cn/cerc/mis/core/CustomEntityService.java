// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;

/**
 * A service whose input head and body are read as entities (HI, BI) and whose process answers the
 * output; called as Service.execute, by a user holding the service's @Permission.
 */
public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity> {

    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        Permission permission = getClass().getAnnotation(Permission.class);
        if (permission != null && !new PassportRecord(handle, permission.value()).isExecute())
            throw new SecurityException("您没有执行此功能的权限：" + permission.value());
        Type[] types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        HI headIn = EntityTables.toEntity(dataIn.head(), entityClass(types[0]));
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn.records())
            bodyIn.add(EntityTables.toEntity(row, entityClass(types[1])));
        return process(handle, headIn, bodyIn);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> entityClass(Type type) {
        return (Class<T>) type;
    }

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn)
            throws ServiceException, DataException;

}
