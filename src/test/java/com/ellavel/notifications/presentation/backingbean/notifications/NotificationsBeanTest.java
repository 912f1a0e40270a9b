/*
 * Integration tests for NotificationsBean, run against the security data source. Setup clears the
 * notifications and seeds employees, users and six notification rows timed relative to load time,
 * which leaves user 1 with three active rows. Every bean comes from bean(), which subclasses it to
 * release a semaphore permit on each refreshAll and counts it in beansMade. A test can therefore
 * wait for every refresh that one change event starts. Beans stay counted across tests until a
 * test unbinds one and decrements the count.
 */
package com.ellavel.notifications.presentation.backingbean.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.common.shared.SharedUtils;
import com.ellavel.notifications.presentation.dto.NotificationDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives NotificationsBean as the page does, on rows inserted before any bean, and so before
 * OracleDcn, exists: no change event is then under way when a test starts.
 */
public class NotificationsBeanTest {

	/**
	 * Milliseconds per minute, used to place row times relative to load time.
	 */
	private static final long MINUTE = 60_000;
	/**
	 * Starts with no permits; each refreshAll releases one, so tryAcquire(n) succeeds only after n
	 * refreshes.
	 */
	private static final Semaphore refreshes = new Semaphore(0);
	/**
	 * The number of beans expected to react to a change event, and so the number of permits the
	 * insert test waits for.
	 */
	private static int beansMade;
	/**
	 * When set, the next refreshAll opens one more bean from inside the event, then clears the
	 * flag.
	 */
	private static boolean openBeanDuringRefresh;
	private static final String INSERT = "INSERT INTO GN_SEC_NOTIFICATIONS (USER_CODE, TYPE, BRIEF_MSG, FROM_TIME, TO_TIME, CREATED_BY) VALUES (?, ?, ?, ?, ?, ?)";

	@BeforeClass
	public static void insertRows() throws Exception {
		long now = System.currentTimeMillis();
		// A fixed start time, so formatted start times can be asserted exactly.
		Timestamp past = Timestamp.valueOf("2020-01-02 03:04:00");
		// Clears all notifications so that rows left from earlier runs cannot join the active
		// sets.
		execute("DELETE FROM GN_SEC_NOTIFICATIONS");
		execute("MERGE INTO GN_EMPLOYEES VALUES (101, 'Mona Saleh'), (102, 'Yousef Adel')");
		// Users 1 and 3 share civil number 101, so user 3 starts with no notifications of its own.
		execute("MERGE INTO GN_SEC_USERS VALUES (1, 101), (2, 102), (3, 101)");
		execute(INSERT, 1, 2, "no end", past, null, null);
		// Ends 125 minutes and 45 seconds ahead, so its remaining time shows as 02:05 as long as
		// the test reads it within 45 seconds of load.
		execute(INSERT, 1, 1, "blocker ends in 02:05", past, new Timestamp(now + 125 * MINUTE + 45_000), 2);
		// Starts an hour ahead, so it is not yet active.
		execute(INSERT, 1, 2, "not started", new Timestamp(now + 60 * MINUTE), null, 2);
		execute(INSERT, 1, 1, "ended", past, new Timestamp(now - 60 * MINUTE), 2);
		// Ends 50 seconds after load, so it is still active when the tests read it; its creator,
		// user 1, maps through civil number 101 to an employee name.
		execute(INSERT, 1, 1, "blocker ends within the minute", past, new Timestamp(now + 50_000), 1);
		// User 2's only row; its far-off end keeps it active and also tests end-time formatting.
		execute(INSERT, 2, 1, "other user", past, Timestamp.valueOf("2099-12-31 23:59:00"), 1);
	}

	/**
	 * Each call opens its own autocommit connection, so every insert commits at once and can start
	 * change notifications.
	 */
	private static void execute(String sql, Object... values) throws Exception {
		try (Connection conn = SharedUtils.getConnectionManager().getNewConnection("security");
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				pstmt.setObject(i + 1, values[i]);
			pstmt.executeUpdate();
		}
	}

	/** Every bean made here counts its refreshes, so a test can wait for all that an event starts. */
	private static NotificationsBean bean(long userCode) {
		NotificationsBean bean = new NotificationsBean() {
			private static final long serialVersionUID = 1L;

			@Override
			public void refreshAll(Long refreshedUserCode) {
				// The real refresh runs first, so the permit is released only after the bean has
				// reloaded.
				super.refreshAll(refreshedUserCode);
				if (openBeanDuringRefresh) {
					// Cleared before the nested bean is opened, so that bean cannot open yet
					// another if the same event reaches it.
					openBeanDuringRefresh = false;
					bean(3).getActiveUserNotifications();
				}
				refreshes.release();
			}
		};
		bean.setUserCode(userCode);
		// Never decremented here; a test that unbinds a bean must decrement the count itself.
		beansMade++;
		return bean;
	}

	private static List<String> briefMsgs(List<NotificationDTO> notifications) {
		List<String> briefMsgs = new ArrayList<String>();
		for (NotificationDTO dto : notifications)
			briefMsgs.add(dto.getBriefMsg());
		return briefMsgs;
	}

	@Test
	public void listHoldsOnlyTheUsersActiveRowsWithCreatorNames() {
		NotificationsBean bean = bean(1);
		assertEquals(List.of("no end", "blocker ends in 02:05", "blocker ends within the minute"),
				briefMsgs(bean.getActiveUserNotifications()));
		// Both sides are parsed, so the JSON is compared by value whatever the key order; a null
		// CREATED_BY gives an empty creator name.
		assertEquals(JSONValue.parse("[{\"listIndex\":0,\"briefMsg\":\"no end\",\"type\":2,\"createdByUserName\":\"\"},"
				+ "{\"listIndex\":1,\"briefMsg\":\"blocker ends in 02:05\",\"type\":1,\"createdByUserName\":\"Yousef Adel\"},"
				+ "{\"listIndex\":2,\"briefMsg\":\"blocker ends within the minute\",\"type\":1,\"createdByUserName\":\"Mona Saleh\"}]"),
				JSONValue.parse(bean.getListDivContent()));
		assertEquals(List.of("other user"), briefMsgs(bean(2).getActiveUserNotifications()));
	}

	@Test
	public void countIsTheNumberOfActiveRows() {
		assertEquals(Long.valueOf(3), bean(1).getNotificationsCount());
		assertEquals(Long.valueOf(1), bean(2).getNotificationsCount());
	}

	@Test
	public void selectionFollowsTheIdAndIsEmptyPastTheEnd() {
		NotificationsBean bean = bean(1);
		assertEquals("no end", bean.getSelectedNotificationForAlert().getBriefMsg());
		// Ids act as list positions: 2 picks the third row, and 3 is past the end of three rows.
		bean.setSelectedNotificationId(2L);
		assertEquals("blocker ends within the minute", bean.getSelectedNotificationForAlert().getBriefMsg());
		bean.setSelectedNotificationId(3L);
		assertNull(bean.getSelectedNotificationForAlert());
	}

	@Test
	public void aFailedFetchShowsNoListAndNoSelection() throws Exception {
		// Renaming the column makes the fetch in NotificationBO fail; the finally block renames it
		// back so other tests see the usual schema.
		execute("ALTER TABLE GN_SEC_NOTIFICATIONS ALTER COLUMN BRIEF_MSG RENAME TO MSG");
		try {
			NotificationsBean bean = bean(1);
			assertEquals("", bean.getListDivContent());
			assertNull(bean.getSelectedNotificationForAlert());
		} finally {
			execute("ALTER TABLE GN_SEC_NOTIFICATIONS ALTER COLUMN MSG RENAME TO BRIEF_MSG");
		}
	}

	@Test
	public void blockersAreTheTypeOneRowsAndTheAlertWrapsAround() {
		NotificationsBean bean = bean(1);
		bean.getActiveUserNotifications();
		List<NotificationDTO> blockers = bean.getBlockerActiveUserNotifications();
		assertEquals(List.of("blocker ends in 02:05", "blocker ends within the minute"), briefMsgs(blockers));
		// Blockers keep their positions in the full list, not positions within the blocker list.
		assertEquals(Integer.valueOf(1), blockers.get(0).getListIndex());
		assertEquals(Integer.valueOf(2), blockers.get(1).getListIndex());
		assertEquals(Integer.valueOf(2), bean.getBlockerListSize());
		bean.setCurrentBlockerListIndex(1);
		assertEquals("blocker ends within the minute", bean.getSelectedBlockerNotificationForAlert().getBriefMsg());
		// Index 2 is past the two blockers, so the alert wraps back to the first one and the index
		// resets to 0.
		bean.setCurrentBlockerListIndex(2);
		assertEquals("blocker ends in 02:05", bean.getSelectedBlockerNotificationForAlert().getBriefMsg());
		assertEquals(Integer.valueOf(0), bean.getCurrentBlockerListIndex());
	}

	@Test
	public void expiredCountReloadsTheListOnlyWhenItChanges() {
		NotificationsBean bean = bean(1);
		List<NotificationDTO> loaded = bean.getActiveUserNotifications();
		assertEquals(Integer.valueOf(1), bean.getListExpiredSize());
		// The second read gives a new list, but once the expired count holds at 1, a third read
		// returns the same list.
		List<NotificationDTO> reloaded = bean.getActiveUserNotifications();
		assertNotSame(loaded, reloaded);
		assertEquals(Integer.valueOf(1), bean.getListExpiredSize());
		assertSame(reloaded, bean.getActiveUserNotifications());
	}

	@Test
	public void dtoFormatsTimesAndEscapesTheErrorMessage() {
		List<NotificationDTO> list = bean(1).getActiveUserNotifications();
		NotificationDTO noEnd = list.get(0);
		// Start times use day-month-year hour:minute, so 2020-01-02 03:04 shows as 02-01-2020
		// 03:04; with no end, the end and remaining times are empty.
		assertEquals("02-01-2020 03:04", noEnd.getStartTime());
		assertEquals("", noEnd.getEndTime());
		assertEquals("", noEnd.getRemainTime());
		assertEquals("02:05", list.get(1).getRemainTime());
		assertEquals("31-12-2099 23:59", bean(2).getActiveUserNotifications().get(0).getEndTime());

		assertEquals("", noEnd.getErrorMessageJS());
		// The quote, double quote, newline and backslash each gain a backslash in the
		// JavaScript-escaped message.
		noEnd.setLastOperationException(new DAOException("it's \"down\"\n\\", null));
		assertEquals("it\\'s \\\"down\\\"\\n\\\\", noEnd.getErrorMessageJS());
	}

	@Test
	public void aCommittedInsertReloadsEveryOpenBean() throws Exception {
		NotificationsBean bean = bean(3);
		assertEquals(List.of(), bean.getActiveUserNotifications());
		// Drops permits left by earlier refreshes, so that only refreshes started by this insert
		// are counted.
		refreshes.drainPermits();
		execute(INSERT, 3, 2, "sent while open", Timestamp.valueOf("2020-01-02 03:04:00"), null, null);
		// Every counted bean, including those from other tests, must refresh once within ten
		// seconds, not only user 3's bean.
		assertTrue(refreshes.tryAcquire(beansMade, 10, TimeUnit.SECONDS));
		assertEquals(List.of("sent while open"), briefMsgs(bean.getActiveUserNotifications()));
	}

	@Test
	public void aBeanWhoseSessionEndedIsNoLongerReloaded() {
		NotificationsBean closed = bean(3);
		List<NotificationDTO> loaded = closed.getActiveUserNotifications();
		// Unbinding with a null event ends the bean's registration, so it is no longer counted
		// among the beans that refresh.
		closed.valueUnbound(null);
		beansMade--;
		// A direct notification without any database change still leaves the closed bean's list as
		// it was.
		OracleDcn.getInstance().notifyAllInstances();
		assertSame(loaded, closed.getActiveUserNotifications());
	}

	@Test
	public void aBeanOpenedDuringAnEventLeavesTheOthersReloaded() {
		bean(1).getActiveUserNotifications();
		bean(2).getActiveUserNotifications();
		// Taken before the event, so the bean opened during it is not waited for.
		int open = beansMade;
		refreshes.drainPermits();
		openBeanDuringRefresh = true;
		OracleDcn.getInstance().notifyAllInstances();
		// Without a timeout this succeeds only if every refresh has finished by the time
		// notifyAllInstances returns.
		assertTrue(refreshes.tryAcquire(open));
	}
}
