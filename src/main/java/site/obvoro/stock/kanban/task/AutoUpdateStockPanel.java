/*
 * Every 15 minutes, at second zero of minutes 0, 15, 30 and 45, queues a stock-panel rebuild for
 * each corp number that KanbanConfig.load returns under the name the panel's getters pass to
 * KanbanConfig.extend. It does nothing when enableTaskService is false. All entries share one
 * ProducerHandle, which is closed when the loop ends. Corp 222023 is skipped only when the
 * configured product is a Product4PLC.
 */
package site.obvoro.stock.kanban.task;

import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.Product4PLC;
import site.obvoro.common.ProductImpl;
import site.obvoro.common.task.CustomSingleTask;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.stock.kanban.services.SvrStockPanel;

@Component
@Description("库存看板数据汇总定时器")
@LastModified(name = "张三", date = "2024-01-08")
public class AutoUpdateStockPanel extends CustomSingleTask {

    @Scheduled(cron = "0 0/15 * * * ?")
    public void run() {
        if (!enableTaskService())
            return;

        ProductImpl product = MyConfig.product();
        boolean isChain = product instanceof Product4PLC;
        try (var handle = new ProducerHandle()) {
            KanbanConfig.load(SvrStockPanel.class.getSimpleName()).forEach(corpNo -> {
                if (isChain && "222023".equals(corpNo)) return;
                new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(corpNo));
            });
        }
    }
}
