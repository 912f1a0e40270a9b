/*
 * A process-wide singleton registers an Oracle database change notification for the
 * GN_SEC_NOTIFICATIONS query when it is first created. Each time a change event arrives, it calls
 * refreshAll on every registered NotificationsBean, passing that bean's stored user code. Beans
 * join through addInstance and leave through removeInstance. The map is a ConcurrentHashMap, so
 * the listener thread can iterate it while sessions add or remove beans. Registration happens only
 * once, inside the private constructor, so getInstance must be called before any event can reach
 * beans.
 */
package com.ellavel.notifications.presentation.backingbean.notifications;

import com.ellavel.common.dao.db.DAODbObject;
import com.ellavel.common.shared.SharedUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;

public class OracleDcn extends DAODbObject {

    OracleConnection getConn = null;
    PreparedStatement getPstmt = null;
    private static OracleDcn uniqueInstance;
    //notifications beans
    private Map<NotificationsBean, Long> notificationsBeanInstancesMap = new ConcurrentHashMap<NotificationsBean, Long>();

    /**
     * Synchronized so two concurrent first callers cannot each construct an instance and register
     * the notification twice.
     */
    public static synchronized OracleDcn getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new OracleDcn();
        }
        return uniqueInstance;
    }

    /**
     * If run throws, only the message is printed, and getInstance still keeps and returns this
     * instance with no registration; later calls do not retry.
     */
    private OracleDcn() {
        try {
            this.run();
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    /**
     * run query for DCN
     *
     * @throws Exception
     */
    private void run() throws Exception {
        OracleConnection conn = getSecConnection();
        // create a Properties instance
        Properties prop = new Properties();
        // instruct the server to report the rowids of the modified rows.
        prop.setProperty("DCN_NOTIFY_ROWIDS", "true");

        DatabaseChangeRegistration dcr = null;

        try {
            dcr = conn.registerDatabaseChangeNotification(prop);

            // add a listener
            dcr.addListener(new DatabaseChangeListener() {

                // Runs on a driver notification thread. The event's rowids are not inspected, so
                // any change to the registered table refreshes all beans.
                public void onDatabaseChangeNotification(DatabaseChangeEvent dce) {

                    try {
                        notifyAllInstances();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Statement stmt = conn.createStatement();

            // associate the statement with the registration
            ((OracleStatement) stmt).setDatabaseChangeRegistration(dcr);


            // Executing the query while the registration is attached to the statement is what
            // registers the queried table for change notifications.
            ResultSet rs = stmt.executeQuery("select * from GN_SEC_NOTIFICATIONS ");


            while (rs.next()) {
            }
            rs.close();
            stmt.close();
            conn.close();
        } catch (SQLException ex) {
            // Unregistering before closing stops the notification thread after a failed setup.
            if (conn != null) {
                // if an exception occurs, we need to close the registration in order
                // to interrupt the thread otherwise it will be hanging around.
                if (dcr != null)
                    conn.unregisterDatabaseChangeNotification(dcr);
                conn.close();
            }
            throw ex;
        }

    }

    /**
     * Keyed by bean, so adding the same bean again replaces its user code. A bean is removed
     * when its session ends.
     */
    public void addInstance(NotificationsBean beanInstance, Long userCode) {
        notificationsBeanInstancesMap.put(beanInstance, userCode);
        System.out.println("new instance was added for user code:" + userCode);
    }

    public void removeInstance(NotificationsBean beanInstance) {
        notificationsBeanInstancesMap.remove(beanInstance);
    }

    /**
     * The try wraps the whole loop, so an exception from one bean's refreshAll ends the loop and
     * skips the beans that remain for that event.
     */
    public void notifyAllInstances() {
        try {
            System.out.println("list size" + notificationsBeanInstancesMap.size());
            for (Map.Entry<NotificationsBean, Long> entry : notificationsBeanInstancesMap.entrySet()) {
                System.out.println("notify instance for user code:" + entry.getValue());
                entry.getKey().refreshAll(entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if obtaining the connection fails. In that case run throws a
     * NullPointerException at registerDatabaseChangeNotification, which is not a SQLException, so
     * it reaches the constructor's handler without any cleanup.
     */
    private OracleConnection getSecConnection() {
        OracleConnection connection = null;
        try {
            connection =
                    (OracleConnection) SharedUtils.getConnectionManager().getNewConnection("security");
            if (connection.isWrapperFor(OracleConnection.class)) {
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return connection;
    }
}
