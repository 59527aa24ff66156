package site.obvoro.common.collector.entity;

/** A task of the data collectors (采集器, handheld devices): what it does and to which kind of document. */
public class CollectorProjectEntity {

    public enum CollectorTypeEnum {
        复核
    }

    public enum CollectorObjTypeEnum {
        盘点单
    }

}
