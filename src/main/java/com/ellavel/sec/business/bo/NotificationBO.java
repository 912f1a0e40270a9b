/*
 * Reads the notification rows that are active now for one user from the security data source, and
 * turns each into an instance of a Notification subclass that the caller picks. One shared
 * instance serves all callers. Each call opens its own connection, and try-with-resources closes
 * it together with the statement and result set. Any failure, SQL or reflective, comes out as a
 * DAOException that names the user.
 */
package com.ellavel.sec.business.bo;

import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.common.shared.SharedUtils;
import com.ellavel.sec.business.entity.Notification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class NotificationBO {

	private static final NotificationBO instance = new NotificationBO();

	public static NotificationBO getInstance() {
		return instance;
	}

	/**
	 * The notifications addressed to the user that are active now: their from time has come and
	 * their to time is empty or still ahead.
	 */
	public <T extends Notification> List<T> getActiveNotificByUser(Class<T> notificationClass, Long userCode) throws DAOException {
		String sql = "SELECT CODE, TYPE, BRIEF_MSG, FROM_TIME, TO_TIME, CREATED_BY FROM GN_SEC_NOTIFICATIONS"
				+ " WHERE USER_CODE = ? AND FROM_TIME <= ? AND (TO_TIME IS NULL OR TO_TIME > ?) ORDER BY CODE";
		// One instant serves both bounds, so a row starting exactly now is included while a row
		// ending exactly now is excluded by the strict >.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (Connection conn = SharedUtils.getConnectionManager().getNewConnection("security");
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setObject(1, userCode);
			pstmt.setTimestamp(2, now);
			pstmt.setTimestamp(3, now);
			// Rows arrive ordered by CODE, so the list keeps the same order from call to call.
			List<T> notifications = new ArrayList<T>();
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					// The subclass needs a no-argument constructor; without one this call throws
					// and the whole read fails as a DAOException.
					T notification = notificationClass.getDeclaredConstructor().newInstance();
					notification.setCode(rs.getLong("CODE"));
					notification.setType(rs.getLong("TYPE"));
					notification.setBriefMsg(rs.getString("BRIEF_MSG"));
					notification.setFromTime(rs.getTimestamp("FROM_TIME"));
					notification.setToTime(rs.getTimestamp("TO_TIME"));
					// getObject with Long.class keeps a NULL creator as null, where getLong would
					// give 0.
					notification.setCreatedBy(rs.getObject("CREATED_BY", Long.class));
					notifications.add(notification);
				}
			}
			return notifications;
		} catch (Exception e) {
			throw new DAOException("Could not read the notifications of user " + userCode, e);
		}
	}
}
