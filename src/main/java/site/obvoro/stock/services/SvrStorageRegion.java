/*
 * Manages a hierarchy of storage regions inside a warehouse code and reports the stock held in
 * them. A region row in t_storage_region is identified by company, cw_code_ and st_code_. A
 * top-level region stores its own cw_code_ as parent_code_, while a child stores its parent's
 * st_code_. The create, modify and delete methods check capacity rules against sibling max_stock_
 * sums and against quantities in t_part_region_summary before writing. The query methods read that
 * table and t_part_region_detail, joined with PartInfo, and getLastRegion expands a region code
 * into its leaf descendants for countStorageRegion, searchRegionDetail and searchRegionSummary.
 * Each MysqlQuery built here filters on handle.getCorpNo().
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.stock.entity.StorageRegionEntity;

/**
 * Stateless Spring service with no fields, so each method depends only on its handle and input;
 * the Slf4j logger records leaf-expansion failures that are caught inside entity lambdas.
 */
@Slf4j
@Component
public class SvrStorageRegion implements IService {

    // 查询储位信息
    public DataSet searchStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Each of st_code_, cw_code_ and parent_code_ narrows the result only when headIn carries
        // a value, so an empty headIn returns every region of the company.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());

        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        if (headIn.hasValue("parent_code_")) {
            where.eq("parent_code_", headIn.getString("parent_code_"));
        }
        where.build();
        // Sorting parent_code_ descending groups the rows by parent, and st_code_ ascending orders
        // the regions inside each group.
        query.add("order by parent_code_ desc,st_code_ asc");
        query.open();
        // first() rewinds the cursor so that the fetch loop visits every row from the start.
        query.first();

        while (query.fetch()) {
            // Adds the display name of the creating user to each row of the in-memory result; the
            // query object itself is what the caller receives.
            query.setValue("created_name_", UserList.getName(query.getString("created_user_")));
        }
        return query.setOk();
    }

    // 下载储位模版
    public DataSet downloadStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Lists the direct child regions of parent_code_ in cw_code_, each with its remaining
        // capacity, and puts the parent's own fields in the head; both filters are applied
        // unconditionally.
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("parent_code_", headIn.getString("parent_code_"));
        where.eq("cw_code_", headIn.getString("cw_code_"));
        where.build();
        query.add("order by st_code_ asc");
        query.open();
        query.first();

        while (query.fetch()) {
            // 排除一级储位
            if (query.getString("parent_code_").equals(query.getString("cw_code_"))) {
                continue;
            }
            dataOut.append();
            // Only the listed columns are copied, so the output rows do not carry the other table
            // columns.
            dataOut.copyRecord(query.current(), new String[]{
                    "parent_code_",
                    "st_code_",
                    "cw_code_",
                    "max_stock_",
                    "created_user_",
                    "created_time_"});
            dataOut.setValue("created_name_", UserList.getName(query.getString("created_user_")));
            // 计算剩余可用储量
            String stCode = query.getString("st_code_");
            // A separate summary query runs for each child row, which costs one extra round trip
            // per child.
            MysqlQuery dataSummary = new MysqlQuery(handle);
            dataSummary.add("select sum(num_) as Num from %s", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("corp_no_", handle.getCorpNo());
            summaryWhere.eq("st_code_", stCode);
            summaryWhere.eq("cw_code_", headIn.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();
            // Remaining capacity is the region's max_stock_ minus the total num_ stored in it. For
            // example, a max of 100 with 30 stored gives have_stock_ 70.
            double haveStock = query.getDouble("max_stock_") - dataSummary.getDouble("Num");
            dataOut.setValue("have_stock_", haveStock);
        }

        // 获取上级储位信息
        StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, addWhere -> {
                    // The parent lookup runs after the loop, so a missing parent throws a
                    // WorkingException and discards the rows that were already built.
                    addWhere.eq("st_code_", headIn.getString("parent_code_"));
                    addWhere.eq("cw_code_", headIn.getString("cw_code_"));
                }).
                isEmptyThrow(() -> new WorkingException((String.format("\u672a\u627e\u5230\u4e0a\u7ea7\u50a8\u4f4d\u3010%s\u3011\u7684\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01", headIn.getString("parent_code_"))))).
                get();

        // The head describes the parent region, and the body rows describe its children.
        dataOut.head().setValue("st_code_", storageRegionEntity.getSt_code_());
        dataOut.head().setValue("parent_code_", storageRegionEntity.getParent_code_());
        dataOut.head().setValue("cw_code_", storageRegionEntity.getCw_code_());
        dataOut.head().setValue("max_stock_", storageRegionEntity.getMax_stock_());
        return dataOut.setOk();
    }

    // 新增储位信息
    public DataSet appendStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Warehouse code and region code are required and are checked before any database access.
        String cwCode = headIn.getString("cw_code_");
        if (Utils.isEmpty(cwCode)) {
            throw new WorkingException("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01");
        }
        String stCode = headIn.getString("st_code_");
        if (Utils.isEmpty(stCode)) {
            throw new WorkingException("\u50a8\u4f4d\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01");
        }
        // A max of zero is accepted and only negative values are rejected. After this check, the
        // warehouse must exist in StockCWListEntity and no region with the same cw_code_ and
        // st_code_ may exist.
        double maxStock = headIn.getDouble("max_stock_");
        if (maxStock < 0) {
            throw new WorkingException("\u6700\u5927\u50a8\u91cf\u4e0d\u80fd\u5c0f\u4e8e0\uff01");
        }

        // 查询仓别信息
        EntityOne.open(handle, StockCWListEntity.class, new String[]{cwCode}).
                isEmptyThrow(() -> new WorkingException("\u4ed3\u522b\u672a\u627e\u5230\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01"));

        //  检查储位信息，根据 仓别编码、仓位编码获取，给空值判断是否存在，若存在则不允许新增
        EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                    where.eq("cw_code_", cwCode);
                    where.eq("st_code_", stCode);
                }).
                isPresentThrow(() -> new WorkingException((String.format("\u50a8\u4f4d\u3010%s\u3011\u5df2\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\uff01", stCode))));

        // 若不是一级储位新增：
        //      1. 查询上级储位信息，若上级储位存在最大储量不足以新建下级储位，则不新增
        //      2. 若下级储位最大存量之和大于上级储位最大检测时，则报错
        //      3. 若新增的最大存量大于上级最大储量-已有下级最大存量判断，不允许新增
        if (headIn.hasValue("parent_code_")) {
            // 检查上级储位，判断最大储量
            EntityOne<StorageRegionEntity> entityParent = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                        where.eq("cw_code_", cwCode);
                        where.eq("st_code_", headIn.getString("parent_code_"));
                    }).
                    isEmptyThrow(() -> new WorkingException(String.format("\u672a\u627e\u5230\u4e0a\u7ea7\u50a8\u4f4d\u3010%s\u3011\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01", headIn.getString("parent_code_"))));

            // 若上级不是一级储位，则不允许新建
            if (!entityParent.get().getCw_code_().equals(entityParent.get().getParent_code_())) {
                // The parent must itself be top-level, meaning its parent_code_ equals its
                // cw_code_, so new children can only be added one level below the warehouse.
                throw new WorkingException("\u6682\u4e0d\u652f\u6301\u65b0\u589e\u4e24\u7ea7\u50a8\u4f4d\u4ee5\u4e0a\u7684\u5b50\u50a8\u4f4d\uff01");
            }

            // 检查上级下级仓位的最大存量的和
            SqlQuery dataChild = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", headIn.getString("parent_code_"));
                where.eq("cw_code_", cwCode);
            }).dataSet();
            // Sums the max_stock_ of the siblings that already exist under the parent. For
            // example, a parent max of 100 with siblings of 40 and 30 leaves 30: a new child of 35
            // is rejected and one of exactly 30 passes, because the comparison is strict.
            double sum = 0, maxCount = maxStock;
            // Rewinds the sibling set before iterating it.
            dataChild.first();
            while (dataChild.fetch()) {
                sum += dataChild.getDouble("max_stock_");
            }

            // 若新增的最大存量大于上级最大储量-已有下级最大存量，不允许新增
            if (maxCount > entityParent.get().getMax_stock_() - sum) {
                throw new WorkingException("\u5b50\u50a8\u4f4d\u7684\u6700\u5927\u50a8\u91cf\u4e0d\u80fd\u5927\u4e8e\u4e0a\u7ea7\u50a8\u4f4d\u7684\u5269\u4f59\u50a8\u91cf\uff01");
            }
        }

        // The insert happens only because the duplicate lookup above found nothing. That lookup
        // keys on cw_code_ and st_code_ alone, so the same st_code_ under a different parent
        // also counts as a duplicate.
        entity.orElseInsert(item -> {
            // This insert callback runs only when the earlier lookup found no row; it fills the
            // key and capacity fields of the new region.
            item.setSt_code_(stCode);
            // 若没有上级储位，则设为本身
            if (headIn.hasValue("parent_code_")) {
                item.setParent_code_(headIn.getString("parent_code_"));
            } else {
                // Without parent_code_, the region becomes top-level by storing the warehouse code
                // as its parent, which is the marker that the other methods test with
                // cw_code_=parent_code_.
                item.setParent_code_(cwCode);
            }

            item.setCw_code_(cwCode);
            item.setMax_stock_(maxStock);
        });
        // Returns the entity's data set, which holds the newly inserted row.
        return entity.dataSet().setOk();
    }

    // 保存修改储位信息
    public boolean modifyStorageRegion(IHandle handle, DataSet dataIn) throws WorkingException {
        // All child updates and the parent update run in one Transaction, and commit is reached
        // only after every check has passed; any WorkingException thrown earlier skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            // 上级信息
            DataRow headIn = dataIn.head();
            // The head describes the parent region and its new max_stock_, and each body row is a
            // child st_code_ with its new max_stock_.
            String cwCode = headIn.getString("cw_code_");
            String parentCode = headIn.getString("parent_code_");
            String stCode = headIn.getString("st_code_");
            //  上级储位最大容量
            double maxStock = headIn.getDouble("max_stock_");

            // 明细信息
            dataIn.first();
            // Handles each child in turn: the code must be non-empty, the child's max must not
            // exceed the parent's new max, and the child's max must not fall below the stock it
            // already holds. Only then is the new max posted.
            while (dataIn.fetch()) {
                // 若传入下级中存在为空的情况，则报错
                String childStCode = dataIn.getString("st_code_");
                if (Utils.isEmpty(childStCode)) {
                    throw new WorkingException("\u5b50\u50a8\u4f4d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                }
                double childMaxStock = dataIn.getDouble("max_stock_");
                // Each child is compared with the parent on its own. For example, a parent max of
                // 100 rejects any single child of 120, even before sibling totals are checked.
                if (maxStock < childMaxStock) {
                    throw new WorkingException(String.format("\u5b50\u50a8\u4f4d\u3010%s\u3011\u7684\u6700\u5927\u50a8\u91cf\u4e0d\u80fd\u5927\u4e8e\u4e0a\u7ea7\u50a8\u4f4d\u3010%s\u3011\u7684\u6700\u5927\u50a8\u91cf\uff01", childStCode, stCode));
                }
                // 查询改子储位，当前商品剩余储量是否大于将要改的储量（若小于，则不允许修改；若大于则允许）
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select sum(num_) as Num from %s", "t_part_region_summary");
                SqlWhere queryWhere = query.addWhere();
                queryWhere.eq("corp_no_", handle.getCorpNo());
                queryWhere.eq("st_code_", childStCode);
                queryWhere.eq("cw_code_", cwCode);
                queryWhere.build();
                query.open();
                // Rejects a new max below the quantity already stored. For example, a stored Num
                // of 50 with a requested max of 40 throws, while a requested max of 50 is allowed.
                if (!(query.eof())) {
                    if (childMaxStock < query.getDouble("Num")) {
                        throw new WorkingException(String.format("\u50a8\u4f4d\u3010%s\u3011\u7684\u5546\u54c1\u50a8\u5b58\u91cf\u5927\u4e8e\u5f53\u524d\u6700\u5927\u50a8\u91cf\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\uff01", childStCode));
                    }
                }

                // 修改当前储位
                StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                            where.eq("st_code_", childStCode);
                            where.eq("cw_code_", cwCode);
                        }).
                        isEmptyThrow(() -> new WorkingException(String.format("\u672a\u627e\u5230\u50a8\u4f4d\u3010%s\u3011\u7684\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01", childStCode))).
                        get();
                // Posting inside the loop means the later sibling sum reads the updated values in
                // the same transaction.
                storageRegionEntity.setMax_stock_(childMaxStock);
                storageRegionEntity.post();
            }

            // 获取下面所有子储位，判断最大储量和不能大于上级储位最大储量 子储位最大储量和
            SqlQuery dataChildRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", stCode);
                where.eq("cw_code_", cwCode);
            }).dataSet();
            // Re-reads every child of the parent from the database, including children absent from
            // dataIn. For example, a parent max of 100 with updated children of 60 and 30 plus an
            // untouched child of 20 gives 110 and is rejected.
            double sum = 0;
            dataChildRegion.first();
            while (dataChildRegion.fetch()) {
                sum += dataChildRegion.getDouble("max_stock_");
            }
            if (maxStock < sum) {
                throw new WorkingException(String.format("\u5b50\u50a8\u4f4d\u7684\u6700\u5927\u50a8\u91cf\u548c\u4e0d\u80fd\u5927\u4e8e\u4e0a\u7ea7\u50a8\u4f4d\u3010%s\u3011\u7684\u6700\u5927\u50a8\u91cf\uff01", stCode));
            }

            // This lookup also matches parent_code_, so the head must carry the parent region's
            // own parent_code_, which is cw_code_ when the parent is top-level.
            EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                        where.eq("st_code_", stCode);
                        where.eq("parent_code_", parentCode);
                        where.eq("cw_code_", cwCode);
                    }).
                    isEmptyThrow(() -> new WorkingException(String.format("\u672a\u627e\u5230\u4e0a\u7ea7\u50a8\u4f4d\u3010%s\u3011\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01", stCode)));
            StorageRegionEntity storageRegionEntity = entity.get();
            // The parent's new max is written last, after all of its children have been validated
            // and posted.
            storageRegionEntity.setMax_stock_(maxStock);
            storageRegionEntity.post();

            tx.commit();
            return true;
        }
    }

    // 删除储位信息
    public boolean deleteStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // The region must exist, have no child regions and hold no positive stock. Only then is it
        // deleted; the first failing check throws.
        String stCode = headIn.getString("st_code_");
        String cwCode = headIn.getString("cw_code_");
        EntityOne<StorageRegionEntity> entity = EntityOne.open(handle, StorageRegionEntity.class, where -> {
                    where.eq("st_code_", stCode);
                    where.eq("cw_code_", cwCode);
                }).
                isEmptyThrow(() -> new WorkingException((String.format("\u672a\u627e\u5230\u50a8\u4f4d\u3010%s\u3011\u7684\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01", stCode))));

        // 判断是否存在子储位,若存在子储位不允许删除父储位
        EntityMany.open(handle, StorageRegionEntity.class, where -> {
            where.eq("parent_code_", stCode);
            where.eq("cw_code_", cwCode);
        }).isPresentThrow(() -> new WorkingException(String.format("\u50a8\u4f4d\u3010%s\u3011\u4e0b\u5305\u542b\u5176\u4ed6\u5b50\u50a8\u4f4d\uff0c\u4e0d\u5141\u8bb8\u76f4\u63a5\u5220\u9664\uff01", stCode)));


        // 查询储位下是否有商品及储量，如有储量不允许删除
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_region_summary");
        SqlWhere queryWhere = query.addWhere();
        queryWhere.eq("corp_no_", handle.getCorpNo());
        queryWhere.eq("st_code_", stCode);
        queryWhere.eq("cw_code_", cwCode);
        queryWhere.build();
        // The raw condition is appended after build() and extends the WHERE clause opened by the
        // company filter. Summary rows with num_ of zero or below do not block deletion.
        query.add("and num_ > 0");
        query.open();
        if (!(query.eof())) {
            throw new WorkingException(String.format("\u50a8\u4f4d\u3010%s\u3011\u5546\u54c1\u50a8\u5b58\u91cf\u5927\u4e8e0\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff0c\u8bf7\u6e05\u7a7a\u50a8\u91cf\u540e\u91cd\u8bd5\uff01", stCode));
        }

        // Removes only this region's row.
        entity.delete();
        return true;
    }

    // 获取储位名细（复制模板）
    public DataSet searchStoragePart(IHandle handle, DataRow headIn) throws WorkingException {
        // 只展示商品
        DataSet dataOut = new DataSet();

        // 根据储位编码和仓别编码查询储位信息
        StorageRegionEntity storageRegionEntity = EntityOne.open(handle, StorageRegionEntity.class, addWhere -> {
                    // The region must exist before its stock is listed; its fields fill the head
                    // at the end.
                    addWhere.eq("st_code_", headIn.getString("st_code_"));
                    addWhere.eq("cw_code_", headIn.getString("cw_code_"));
                }).
                isEmptyThrow(() -> new WorkingException(String.format("\u672a\u627e\u5230\u50a8\u4f4d\u3010%s\u3011\u4fe1\u606f", headIn.getString("st_code_")))).
                get();
        MysqlQuery query = new MysqlQuery(handle);
        // Sums num_ per part within the region and joins PartInfo on company and part code. The
        // inner join drops summary rows whose part has no PartInfo row.
        query.add("select sum(num_) as Num,sp.*,pi.Desc_,pi.Spec_,pi.Unit_ from %s sp", "t_part_region_summary");
        query.add("inner join %s pi on sp.corp_no_=pi.CorpNo_ and sp.part_code_=pi.Code_", "PartInfo");

        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("st_code_", headIn.getString("st_code_"));
        where.eq("cw_code_", headIn.getString("cw_code_"));
        where.build();
        // Grouping by part_code_ yields one row per part, with Num as that part's total in the
        // region.
        query.add("group by sp.part_code_");
        query.open();
        query.first();

        while (query.fetch()) {
            // 剔除储量为0的数据
            if (query.getDouble("Num") > 0) {
                dataOut.append();
                dataOut.copyRecord(query.current(), new String[]{"part_code_", "Desc_", "Spec_", "Unit_", "Num"});
            }
        }
        // The head keys here use the StCode_-style names instead of the snake_case names used by
        // the other methods.
        dataOut.head().setValue("StCode_", storageRegionEntity.getSt_code_());
        dataOut.head().setValue("ParentCode_", storageRegionEntity.getParent_code_());
        dataOut.head().setValue("CwCode_", storageRegionEntity.getCw_code_());
        dataOut.head().setValue("MaxStock_", storageRegionEntity.getMax_stock_());
        return dataOut.setOk();
    }

    // 获取包含储位信息（复制模板）
    public DataSet countStorageRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns leaf regions with their total stock. The regions can be restricted to one
        // warehouse, and to the leaves below one given st_code_.
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        // Expands the given region into its leaf descendants. For example, if A has children A1
        // and A2, and A2 has child A21, the filter becomes st_code_ in (A1, A21); a region with no
        // children yields just itself.
        if (headIn.hasValue("st_code_")) {
            List<String> lastStCodes = new ArrayList<>();
            List<String> stCodes = new ArrayList<>();
            stCodes.add(headIn.getString("st_code_"));
            getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);
            where.in("st_code_", lastStCodes);
        }
        where.build();
        // Keeps only regions whose code is no child row's parent_code_ in the same company and
        // warehouse, that is, regions without children. The literal "and" relies on the
        // always-present corp_no_ condition having opened a WHERE clause.
        query.add("and st_code_ not in(select c.parent_code_ from %s c where c.corp_no_='%s' and c.cw_code_=%s.cw_code_ and c.parent_code_<>c.cw_code_)",
                "t_storage_region", handle.getCorpNo(), "t_storage_region");
        // The cursor is opened only after the leaf filter is complete.
        query.open();

        // One summary query object is reused for all rows and is cleared at the start of each
        // iteration.
        MysqlQuery dataSummary = new MysqlQuery(handle);

        query.first();
        while (query.fetch()) {
            // 计算每条子储位库存之和
            dataSummary.clear();
            // Sums num_ for the summary rows that match this exact region through the join on
            // company, region and warehouse.
            dataSummary.add("select sum(ps.num_) as sum_ from %s sr", "t_storage_region");
            dataSummary.add("inner join %s ps on sr.corp_no_=ps.corp_no_ and sr.st_code_=ps.st_code_ and sr.cw_code_=ps.cw_code_", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("sr.corp_no_", handle.getCorpNo());
            summaryWhere.eq("sr.st_code_", query.getString("st_code_"));
            summaryWhere.eq("sr.cw_code_", query.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();
            dataOut.append();
            dataOut.setValue("parent_code_", query.getString("parent_code_"));
            dataOut.setValue("st_code_", query.getString("st_code_"));
            dataOut.setValue("cw_code_", query.getString("cw_code_"));
            // A missing or empty sum is reported as the string "0", and a present sum is passed
            // through as text.
            dataOut.setValue("sum_", Utils.isEmpty(dataSummary.getString("sum_")) ? "0" : dataSummary.getString("sum_"));
        }
        return dataOut.setOk();
    }

    // 获取最终储位列表(递归)
    private void getLastRegion(IHandle handle, String cwCode, List<String> stCodes, List<String> lastStCodes) throws WorkingException {
        // 若仓位传入值为空，则报错
        if (Utils.isEmpty(stCodes)) {
            // Stops with a WorkingException when there are no codes to expand.
            throw new WorkingException("\u50a8\u4f4d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        }

        // Depth-first walk: a code with no children is collected as a leaf, otherwise its children
        // are expanded recursively. Leaves are added to lastStCodes in traversal order, and the
        // recursion depth equals the depth of the hierarchy.
        for (String stCode : stCodes) {
            EntityMany<StorageRegionEntity> entity = EntityMany.open(handle, StorageRegionEntity.class, where -> {
                where.eq("parent_code_", stCode);
                where.eq("cw_code_", cwCode);
            });
            // 若不存在下级储位，则添加进新的列表
            if (entity.isEmpty()) {
                // The code is a leaf, so it is collected and not expanded further.
                lastStCodes.add(stCode);
                continue;
            }

            // 遍历，递归
            List<String> nextStCodes = new ArrayList<>();
            // Collects the codes of all direct children so that they can be expanded in a single
            // recursive call.
            entity.forEach(i -> nextStCodes.add(i.getSt_code_()));
            getLastRegion(handle, cwCode, nextStCodes, lastStCodes);
        }
    }

    // 获取所有最终储位的单据明细
    public DataSet searchRegionDetail(IHandle handle, DataRow headIn) throws WorkingException {
        // Lists document detail lines of parts stored in the selected regions, along with the
        // document date and status, for lines that have a positive quantity and a matching
        // document header.
        DataSet dataOut = new DataSet();
        // 查询最终所有的储位
        DataSet dataRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
            if (headIn.hasValue("cw_code_")) {
                where.eq("cw_code_", headIn.getString("cw_code_"));
            }
            if (headIn.hasValue("st_code_")) {
                List<String> lastStCodes = new ArrayList<>();
                List<String> stCodes = new ArrayList<>();
                stCodes.add(headIn.getString("st_code_"));
                // getLastRegion throws a checked exception, so inside this lambda it is caught and
                // logged. The in() filter then uses whatever leaf codes were collected before the
                // failure.
                try {
                    getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);
                } catch (WorkingException e) {
                    log.error("{} -> error {}", headIn, e.getMessage(), e);
                }
                where.in("st_code_", lastStCodes);
            }
            if (headIn.hasValue("parent_code_")) {
                where.eq("parent_code_", headIn.getString("parent_code_"));
            }
        }).dataSet();

        // 查询给予单据详情的信息
        MysqlQuery dataDetail = new MysqlQuery(handle);
        // For each selected region, runs one detail query and then one header lookup per detail
        // line.
        dataRegion.first();
        while (dataRegion.fetch()) {
            String stCode = dataRegion.getString("st_code_");
            String cwCode = dataRegion.getString("cw_code_");

            // The shared detail query is cleared so that the previous region's SQL is not carried
            // over.
            dataDetail.clear();
            dataDetail.add("select pd.*,pi.Desc_,pi.Spec_,pi.Unit_ from %s pd", "t_part_region_detail");
            //连接商品信息
            dataDetail.add("inner join %s pi on pd.corp_no_=pi.CorpNo_ and pd.part_code_=pi.Code_", "PartInfo");
            // 添加查询
            SqlWhere where = dataDetail.addWhere();
            where.eq("pd.corp_no_", handle.getCorpNo());
            where.eq("pd.st_code_", stCode);
            // 根据单别查询
            if (headIn.hasValue("tb_")) {
                where.like("tb_no_", headIn.getString("tb_"), SqlWhere.LinkOptionEnum.Right);
            }
            // 根据单据编号查询
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
            }
            // 根据品名、物料编码模糊查询
            if (headIn.hasValue("searchText_")) {
                where.AND().like("pi.Desc_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("pi.Code_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All);
            }
            where.build();
            // The detail query filters on company and st_code_, plus the optional document and
            // search-text conditions added above.
            dataDetail.open();

            // 查询单据信息
            MysqlQuery dataTranH = new MysqlQuery(handle);
            // A fresh header query object is created for each region and then cleared for each
            // detail line.
            dataDetail.first();
            while (dataDetail.fetch()) {
                String tbNo = dataDetail.getString("tb_no_");
                String tableH;
                // The tb_no_ prefix selects the header table: numbers starting with "BC" are
                // looked up in TranB1H, and all others in TranA2H.
                if (tbNo.startsWith("BC")) {
                    tableH = "TranB1H";
                } else {
                    tableH = "TranA2H";
                }
                dataTranH.clear();
                dataTranH.add("select TBDate_,WHCode_,Status_ from %s", tableH);
                SqlWhere tranWhere = dataTranH.addWhere();
                tranWhere.eq("CorpNo_", handle.getCorpNo());
                tranWhere.eq("TBNo_", tbNo);
                // The header must also belong to the region's warehouse, so a document stored
                // under another WHCode_ hides the line.
                tranWhere.eq("WHCode_", cwCode);
                tranWhere.build();
                dataTranH.open();

                // 找不到单据或数量不大于0时不显示
                if (!(dataTranH.eof()) && dataDetail.getDouble("num_") > 0) {
                    dataOut.append();
                    dataOut.setValue("tb_no_", tbNo);
                    // Date and status come from the header, while part and quantity fields come
                    // from the detail line.
                    dataOut.setValue("tb_date_", dataTranH.getDatetime("TBDate_"));
                    dataOut.setValue("status_", dataTranH.getInt("Status_"));

                    dataOut.setValue("st_code_", stCode);
                    dataOut.setValue("cw_code_", cwCode);
                    dataOut.setValue("part_code_", dataDetail.getString("part_code_"));
                    dataOut.setValue("Desc_", dataDetail.getString("Desc_"));
                    dataOut.setValue("Spec_", dataDetail.getString("Spec_"));
                    dataOut.setValue("unit_", dataDetail.getString("Unit_"));
                    dataOut.setValue("sum_", dataDetail.getDouble("num_"));
                }
            }
        }
        return dataOut.setOk();
    }

    // 获取一级储位及其子储位的库存之和
    public DataSet countParentRegion(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns one row per top-level region, with the total stock held in its direct children.
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("cw_code_", headIn.getString("cw_code_"));
        }
        where.build();
        // The raw condition keeps only top-level regions and relies on the company filter having
        // opened the WHERE clause.
        query.add("and cw_code_=parent_code_");
        query.add("order by st_code_ asc");
        query.open();

        MysqlQuery dataSummary = new MysqlQuery(handle);

        query.first();
        while (query.fetch()) {
            // 计算每条子储位库存之和
            dataSummary.clear();
            dataSummary.add("select sum(ps.num_) as sum_ from %s sr", "t_storage_region");
            dataSummary.add("inner join %s ps on sr.corp_no_=ps.corp_no_ and sr.st_code_=ps.st_code_ and sr.cw_code_=ps.cw_code_", "t_part_region_summary");
            SqlWhere summaryWhere = dataSummary.addWhere();
            summaryWhere.eq("sr.corp_no_", handle.getCorpNo());
            // The sum is keyed on sr.parent_code_, so it covers the direct children and not the
            // top-level region's own summary rows. For example, top-level R1 with children holding
            // 30 and 20 reports a sum_ of 50.
            summaryWhere.eq("sr.parent_code_", query.getString("st_code_"));
            summaryWhere.eq("sr.cw_code_", query.getString("cw_code_"));
            summaryWhere.build();
            dataSummary.open();
            dataOut.append();
            dataOut.setValue("st_code_", query.getString("st_code_"));
            dataOut.setValue("cw_code_", query.getString("cw_code_"));
            // A missing sum becomes the string "0", which matches countStorageRegion.
            dataOut.setValue("sum_", Utils.isEmpty(dataSummary.getString("sum_")) ? "0" : dataSummary.getString("sum_"));
        }
        return dataOut.setOk();
    }

    // 获取最终储位的汇总信息
    public DataSet searchRegionSummary(IHandle handle, DataRow headIn) throws WorkingException {
        // Selects regions exactly as searchRegionDetail does, then lists per-part stock totals for
        // each region from the summary table.
        DataSet dataOut = new DataSet();

        // 查询最终所有的储位
        DataSet dataRegion = EntityMany.open(handle, StorageRegionEntity.class, where -> {
            if (headIn.hasValue("cw_code_")) {
                where.eq("cw_code_", headIn.getString("cw_code_"));
            }
            if (headIn.hasValue("st_code_")) {
                List<String> lastStCodes = new ArrayList<>();
                List<String> stCodes = new ArrayList<>();
                stCodes.add(headIn.getString("st_code_"));
                try {
                    getLastRegion(handle, headIn.getString("cw_code_"), stCodes, lastStCodes);
                } catch (WorkingException e) {
                    log.error("{} -> error {}", headIn, e.getMessage(), e);
                }
                where.in("st_code_", lastStCodes);
            }
            if (headIn.hasValue("parent_code_")) {
                where.eq("parent_code_", headIn.getString("parent_code_"));
            }
        }).dataSet();

        MysqlQuery dataSummary = new MysqlQuery(handle);
        dataRegion.first();
        while (dataRegion.fetch()) {
            String stCode = dataRegion.getString("st_code_");
            String cwCode = dataRegion.getString("cw_code_");

            dataSummary.clear();
            dataSummary.add("select sum(ps.num_) as sum_,ps.part_code_,pi.Desc_,pi.Spec_,pi.Unit_ from %s ps", "t_part_region_summary");
            dataSummary.add("inner join %s pi on ps.corp_no_=pi.CorpNo_ and ps.part_code_=pi.Code_", "PartInfo");

            SqlWhere where = dataSummary.addWhere();
            where.eq("ps.corp_no_", handle.getCorpNo());
            where.eq("ps.st_code_", stCode);
            where.eq("ps.cw_code_", cwCode);
            // 根据物料编码、名称模糊查询
            if (headIn.hasValue("searchText_")) {
                where.AND().like("pi.Desc_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("pi.Code_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All);
            }
            where.build();

            // Grouping by part gives one total per part within the current region.
            dataSummary.add("group by ps.part_code_");
            dataSummary.open();
            dataSummary.first();
            while (dataSummary.fetch()) {
                // Only parts with a positive total are reported.
                if (dataSummary.getDouble("sum_") > 0) {
                    dataOut.append();
                    dataOut.setValue("st_code_", stCode);
                    // cw_code_ is read from the region row, so it matches the cwCode used in the
                    // filter.
                    dataOut.setValue("cw_code_", dataRegion.getString("cw_code_"));
                    dataOut.setValue("part_code_", dataSummary.getString("part_code_"));
                    dataOut.setValue("Desc_", dataSummary.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSummary.getString("Spec_"));
                    dataOut.setValue("unit_", dataSummary.getString("Unit_"));
                    dataOut.setValue("sum_", dataSummary.getDouble("sum_"));
                }
            }
        }
        return dataOut.setOk();
    }


    // 查询储位信息
    public DataSet searchRegionList(IHandle handle, DataRow headIn) throws WorkingException {
        // Unlike searchStorageRegion, cw_code_ is always applied as a filter, and results are
        // ordered by st_code_ alone.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_storage_region");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("cw_code_", headIn.getString("cw_code_"));

        if (headIn.hasValue("parent_code_")) {
            where.eq("parent_code_", headIn.getString("parent_code_"));
        }
        if (headIn.hasValue("st_code_")) {
            where.eq("st_code_", headIn.getString("st_code_"));
        }
        // 按储位号或仓别查询
        if (headIn.hasValue("SearchText_")) {
            where.AND().eq("st_code_", headIn.getString("SearchText_"))
                    .or().eq("cw_code_", headIn.getString("SearchText_"));
        }
        where.build();
        // 下载时，只展示一级
        if (headIn.hasValue("isDownload") && !headIn.hasValue("parent_code_")) {
            query.add("and cw_code_=parent_code_");
        }
        query.add("order by st_code_ asc");
        query.open();
        query.first();

        // Fills created_name_ on each in-memory row before the query itself is returned.
        while (query.fetch()) {
            query.setValue("created_name_", UserList.getName(query.getString("created_user_")));
        }
        return query.setOk();
    }
}
