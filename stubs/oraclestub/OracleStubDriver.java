/*
 * Stand-in for an Oracle database server, for the tests and for mvn jetty:run only (not in the war).
 * A JDBC driver for jdbc:oraclestub:<an H2 URL without its jdbc: prefix>: its connections and
 * statements are H2's, seen as OracleConnection and OracleStatement. Of Oracle's own members it
 * answers only the Database Change Notification calls that OracleDcn makes; the rest goes to H2.
 *
 * A query run through a statement tied to a registration puts an H2 trigger on each table it reads.
 * The trigger counts each change in DCN_STUB_CHANGES inside the writer's transaction and starts a
 * waiter, which locks that count's row: it gets the lock only once the writer has committed or
 * rolled back, and it calls the registration's listeners when the committed count has moved.
 */
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.dcn.QueryChangeDescription;
import oracle.jdbc.dcn.TableChangeDescription;

import org.h2.api.ErrorCode;
import org.h2.api.Trigger;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;

public class OracleStubDriver implements Driver {

	private static final String PREFIX = "jdbc:oraclestub:";
	private static final Object TO_H2 = new Object();
	private static final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	static {
		try {
			DriverManager.registerDriver(new OracleStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String h2Url = "jdbc:" + url.substring(PREFIX.length());
		Connection h2 = org.h2.Driver.load().connect(h2Url, info);
		return (Connection) wrap(OracleConnection.class, Connection.class, h2, (method, args) -> {
			if (is(method, "registerDatabaseChangeNotification", Properties.class)) {
				Registration registration = new Registration(h2Url, info);
				registrations.add(registration);
				return registration.proxy;
			}
			if (is(method, "unregisterDatabaseChangeNotification", DatabaseChangeRegistration.class)) {
				registrations.remove(Proxy.getInvocationHandler(args[0]));
				return null;
			}
			if (is(method, "createStatement"))
				return statement(h2.createStatement());
			return TO_H2;
		});
	}

	private static Statement statement(Statement h2) {
		Registration[] tied = new Registration[1];
		return (Statement) wrap(OracleStatement.class, Statement.class, h2, (method, args) -> {
			if (is(method, "setDatabaseChangeRegistration", DatabaseChangeRegistration.class)) {
				tied[0] = (Registration) Proxy.getInvocationHandler(args[0]);
				return null;
			}
			if (!is(method, "executeQuery", String.class) || tied[0] == null)
				return TO_H2;
			ResultSet rs = h2.executeQuery((String) args[0]);
			ResultSetMetaData meta = rs.getMetaData();
			Set<String> tables = new HashSet<String>();
			for (int column = 1; column <= meta.getColumnCount(); column++)
				tables.add(meta.getTableName(column));
			tables.remove("");
			tied[0].watch(tables);
			return rs;
		});
	}

	private interface Answer {
		/** The answer to an Oracle call, or TO_H2 where H2 answers it. */
		Object answer(Method method, Object[] args) throws Exception;
	}

	private static Object wrap(Class<?> oracleType, Class<?> sqlType, Object h2, Answer answer) {
		return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] {oracleType}, (proxy, method, args) -> {
			try {
				Object answered = answer.answer(method, args);
				if (answered != TO_H2)
					return answered;
				Method target = method.getDeclaringClass() == Object.class ? method
						: sqlType.getMethod(method.getName(), method.getParameterTypes());
				return target.invoke(h2, args);
			} catch (NoSuchMethodException e) {
				throw new SQLFeatureNotSupportedException("The Oracle stand-in does not answer " + method);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static boolean is(Method method, String name, Class<?>... parameterTypes) {
		return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameterTypes);
	}

	private static final class Registration implements InvocationHandler {

		final String h2Url;
		final Properties info;
		/** The committed change count of each watched table that the listeners were last told of. */
		final Map<String, Long> seenChanges = new ConcurrentHashMap<String, Long>();
		final List<DatabaseChangeListener> listeners = new CopyOnWriteArrayList<DatabaseChangeListener>();
		final DatabaseChangeRegistration proxy = (DatabaseChangeRegistration) Proxy.newProxyInstance(
				OracleStubDriver.class.getClassLoader(), new Class<?>[] {DatabaseChangeRegistration.class}, this);

		Registration(String h2Url, Properties info) {
			this.h2Url = h2Url;
			this.info = info;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			if (is(method, "addListener", DatabaseChangeListener.class)) {
				listeners.add((DatabaseChangeListener) args[0]);
				return null;
			}
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(this, args);
			throw new SQLFeatureNotSupportedException("The Oracle stand-in does not answer " + method);
		}

		void watch(Set<String> tables) throws SQLException {
			try (Connection conn = org.h2.Driver.load().connect(h2Url, info); Statement stmt = conn.createStatement()) {
				stmt.execute("CREATE TABLE IF NOT EXISTS DCN_STUB_CHANGES (TABLE_NAME VARCHAR(128) PRIMARY KEY, CHANGES BIGINT NOT NULL)");
				PreparedStatement add = conn.prepareStatement("INSERT INTO DCN_STUB_CHANGES SELECT ?, 0"
						+ " WHERE NOT EXISTS (SELECT 1 FROM DCN_STUB_CHANGES WHERE TABLE_NAME = ?)");
				PreparedStatement count = conn.prepareStatement("SELECT CHANGES FROM DCN_STUB_CHANGES WHERE TABLE_NAME = ?");
				for (String table : tables) {
					stmt.execute("CREATE TRIGGER IF NOT EXISTS \"DCN_STUB_" + table + "\" AFTER INSERT, UPDATE, DELETE ON \""
							+ table + "\" FOR EACH STATEMENT CALL '" + ChangeTrigger.class.getName() + "'");
					add.setString(1, table);
					add.setString(2, table);
					add.executeUpdate();
					count.setString(1, table);
					try (ResultSet rs = count.executeQuery()) {
						rs.next();
						seenChanges.put(table, rs.getLong(1));
					}
				}
			}
		}

		/** Runs on a thread of its own, started by a change of the table not yet committed. */
		void awaitCommit(String table) {
			try (Connection conn = org.h2.Driver.load().connect(h2Url, info);
					PreparedStatement lock = conn.prepareStatement("SELECT CHANGES FROM DCN_STUB_CHANGES WHERE TABLE_NAME = ? FOR UPDATE")) {
				conn.setAutoCommit(false);
				lock.setString(1, table);
				long changes = -1;
				while (changes < 0) {
					try (ResultSet rs = lock.executeQuery()) {
						rs.next();
						changes = rs.getLong(1);
					} catch (SQLException e) {
						// the writer has not ended its transaction yet
						if (e.getErrorCode() != ErrorCode.LOCK_TIMEOUT_1)
							throw e;
					}
				}
				conn.commit();
				synchronized (this) {
					if (changes <= seenChanges.get(table))
						return;
					seenChanges.put(table, changes);
				}
				DatabaseChangeEvent event = new ChangeEvent(proxy, table);
				for (DatabaseChangeListener listener : listeners)
					listener.onDatabaseChangeNotification(event);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/** Fired by H2 for each insert, update or delete statement on a watched table. */
	public static final class ChangeTrigger implements Trigger {

		private String table;

		public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
			table = tableName;
		}

		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			// The count joins the writer's transaction; H2 refuses the commit that autocommit would make here.
			Session session = ((JdbcConnection) conn).getSession();
			boolean autoCommit = session.getAutoCommit();
			session.setAutoCommit(false);
			try (PreparedStatement count = conn.prepareStatement("UPDATE DCN_STUB_CHANGES SET CHANGES = CHANGES + 1 WHERE TABLE_NAME = ?")) {
				count.setString(1, table);
				count.executeUpdate();
			} finally {
				session.setAutoCommit(autoCommit);
			}
			for (Registration registration : registrations) {
				if (registration.seenChanges.containsKey(table)) {
					Thread waiter = new Thread(() -> registration.awaitCommit(table), "DCN stand-in " + table);
					waiter.setDaemon(true);
					waiter.start();
				}
			}
		}
	}

	private static final class ChangeEvent extends DatabaseChangeEvent {

		private static final long serialVersionUID = 1L;
		private final String table;

		ChangeEvent(Object registration, String table) {
			super(registration);
			this.table = table;
		}

		public String toString() {
			return "change of " + table;
		}

		public EventType getEventType() { throw unanswered(); }
		public AdditionalEventType getAdditionalEventType() { throw unanswered(); }
		public TableChangeDescription[] getTableChangeDescription() { throw unanswered(); }
		public QueryChangeDescription[] getQueryChangeDescription() { throw unanswered(); }
		public String getConnectionInformation() { throw unanswered(); }
		public String getDatabaseName() { throw unanswered(); }
		public int getRegistrationId() { throw unanswered(); }
		public long getRegId() { throw unanswered(); }
		public byte[] getTransactionId() { throw unanswered(); }
		public String getTransactionId(boolean rawFormat) { throw unanswered(); }

		private static UnsupportedOperationException unanswered() {
			return new UnsupportedOperationException("The Oracle stand-in does not answer this");
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
