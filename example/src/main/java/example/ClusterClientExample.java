package example;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.DefaultClusterClient;
import com.aliyun.drc.clusterclient.RegionContext;
import com.aliyun.drc.clusterclient.message.ClusterMessage;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Subscribes to a guid, prints each row's table, operation and column values, acks it, and stops
 * after a number of rows or of seconds. The acks are committed before stop returns, so a second
 * run goes on after the rows this one printed.
 * <p>
 * Usage: ClusterClientExample GUID ACCESS_KEY_ID ACCESS_KEY_SECRET ROWS SECONDS
 */
public class ClusterClientExample {

    public static void main(String[] args) throws Exception {
        final CountDownLatch rows = new CountDownLatch(Integer.parseInt(args[3]));
        DefaultClusterClient client = new DefaultClusterClient(new RegionContext("cn-hangzhou", args[1], args[2]));
        client.askForGUID(args[0]);
        client.addConcurrentListener(new ClusterListener() {
            @Override
            public void notify(List<ClusterMessage> messages) throws Exception {
                for (ClusterMessage message : messages) {
                    DataMessage.Record record = message.getRecord();
                    if (rows.getCount() == 0) {
                        return;
                    }
                    if (record.getTablename() != null) {
                        StringBuilder line = new StringBuilder(record.getDbname() + "." + record.getTablename() + " " + record.getOpt());
                        for (DataMessage.Record.Field field : record.getFieldList()) {
                            line.append(" ").append(field.getFieldname()).append("=")
                                    .append(field.getValue() == null ? null : field.getValue().toString(field.getEncoding()));
                        }
                        System.out.println(line);
                        rows.countDown();
                    }
                    message.ackAsConsumed();
                }
            }

            @Override
            public void noException(Exception e) {
                e.printStackTrace();
            }
        });
        client.start();
        rows.await(Long.parseLong(args[4]), TimeUnit.SECONDS);
        client.stop();
        client.waitForStop(0);
    }
}
