/*
 * Re-publishes log messages recorded in T_LOG_FAILRECORD from a list page. The "resend" item reads
 * the primary keys of the selected rows, loads those rows' messages, and sends each one through
 * MQPublishService. Each row is deleted right after its send reports success, so failed ones
 * remain for a later try. An exception from a send stops the remaining rows and shows an error
 * tip.
 */
package kd.bos.log.formplugin;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.service.rabbitmq.MQPublishService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class LogSendFailRecordsPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(LogSendFailRecordsPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "resend":
                try {
                    resend();
                } catch (IOException | TimeoutException | InterruptedException e) {
                    logger.error(e);
                    // Restores the interrupt flag so code further up this thread can still see the
                    // interrupt.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    // Rows sent before the failure were already deleted one by one, so only unsent
                    // messages are left in the table.
                    this.getView().showErrorNotification(ResManager.loadKDString("重发失败，未重发的信息已保留。", "LogSendFailRecordsPlugin_1", "bos-log-formplugin", new Object[0]));
                }
                break;
            default:
        }
    }

    private void resend() throws IOException, TimeoutException, InterruptedException {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] fids = rows.getPrimaryKeyValues();
        // Between 1 and 10 selected rows are allowed. For example, 0 or 11 selections show a tip
        // and nothing is sent.
        if (fids.length <= 0 || fids.length > 10) {
            this.getView().showTipNotification(ResManager.loadKDString("重发信息总数必须大于0且小于等于10。", "LogSendFailRecordsPlugin_0", "bos-log-formplugin", new Object[0]));
            return;
        }
        // Joins the keys into an IN list. For example, keys 101 and 102 give "FID IN (101,102)".
        String sql = new StringBuilder().append("SELECT FID,FMESSAGE FROM T_LOG_FAILRECORD WHERE FID IN (")
            .append(StringUtils.join(fids,','))
            .append(')')
            .toString();
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                long id = row.getLong(0);
                String message = row.getString(1);
                // A false result leaves the row in place. An exception ends the loop and goes to
                // itemClick's catch.
                boolean result = MQPublishService.getInstance().sendForResult(message);
                if(result){
                    // Deletes each row straight after its own success, so progress is kept if a
                    // later send throws.
                    clearRecord(id);
                }
            }
        }
    }

    private void clearRecord(long id){
        try{
            String sql = new StringBuilder().append("DELETE FROM T_LOG_FAILRECORD WHERE FID=")
                .append(id)
                .toString();
            DB.execute(DBRoute.log, sql);
        }catch (Exception e){
            // A failed delete is only logged. The row stays in the table, so a later resend can
            // publish that message again.
            logger.error("kafka 操作日志重试投递任务清除发送成功记录失败",e);
        }
    }

}
