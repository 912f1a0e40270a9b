/*
 * Plain mutable holder for a user's code and civil number, which UserBO.getByPK sets after
 * creating it reflectively.
 */
package com.ellavel.sec.business.entity;

/**
 * A row of GN_SEC_USERS.
 */
public class User {

	private Long code;
	private Long civilNo;

	public Long getCode() { return code; }
	public void setCode(Long code) { this.code = code; }
	public Long getCivilNo() { return civilNo; }
	public void setCivilNo(Long civilNo) { this.civilNo = civilNo; }
}
