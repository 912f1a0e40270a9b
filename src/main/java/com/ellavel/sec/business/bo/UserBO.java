/*
 * Looks up single values by key in the security data source: a user's civil number by user code,
 * and an employee's name by civil number. Both lookups go through selectOne, which opens a fresh
 * connection per call and returns the first column of the first row, or null. getByPK builds the
 * caller's User subclass only once a value has been found.
 */
package com.ellavel.sec.business.bo;

import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.common.shared.SharedUtils;
import com.ellavel.sec.business.entity.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class UserBO {

	private static final UserBO instance = new UserBO();

	public static UserBO getInstance() {
		return instance;
	}

	/**
	 * The user with that code, or null where there is none.
	 */
	public <T extends User> T getByPK(Class<T> userClass, Long code) throws DAOException {
		// A null here covers both a missing row and a row whose CIVIL_NO is NULL; in either case
		// no user is built.
		Object civilNo = selectOne("SELECT CIVIL_NO FROM GN_SEC_USERS WHERE CODE = ?", code);
		if (civilNo == null)
			return null;
		try {
			T user = userClass.getDeclaredConstructor().newInstance();
			user.setCode(code);
			// Casting through Number accepts whichever numeric type the driver returns for the
			// column.
			user.setCivilNo(((Number) civilNo).longValue());
			return user;
		} catch (ReflectiveOperationException e) {
			throw new DAOException("Could not make a " + userClass.getName(), e);
		}
	}

	/**
	 * The name of the employee with that civil number, or null where there is none.
	 */
	public String getEmpName(Long civilNo) throws DAOException {
		return (String) selectOne("SELECT NAME FROM GN_EMPLOYEES WHERE CIVIL_NO = ?", civilNo);
	}

	private Object selectOne(String sql, Long key) throws DAOException {
		try (Connection conn = SharedUtils.getConnectionManager().getNewConnection("security");
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setObject(1, key);
			try (ResultSet rs = pstmt.executeQuery()) {
				// Only the first row is read; any further matching rows are ignored.
				return rs.next() ? rs.getObject(1) : null;
			}
		} catch (Exception e) {
			throw new DAOException("Could not run " + sql + " for " + key, e);
		}
	}
}
