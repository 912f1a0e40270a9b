/*
 * Holds one notification as plain mutable properties, all of which NotificationBO sets from the
 * row's columns. The times are java.util.Date, so the java.sql.Timestamp values that the row
 * supplies fit directly.
 */
package com.ellavel.sec.business.entity;

import java.util.Date;

/**
 * A row of GN_SEC_NOTIFICATIONS.
 */
public class Notification {

	private Long code;
	private Long type;
	private String briefMsg;
	private Date fromTime;
	/**
	 * Stays null when TO_TIME is NULL, which NotificationBO treats as never ending.
	 */
	private Date toTime;
	private Long createdBy;

	public Long getCode() { return code; }
	public void setCode(Long code) { this.code = code; }
	public Long getType() { return type; }
	public void setType(Long type) { this.type = type; }
	public String getBriefMsg() { return briefMsg; }
	public void setBriefMsg(String briefMsg) { this.briefMsg = briefMsg; }
	public Date getFromTime() { return fromTime; }
	public void setFromTime(Date fromTime) { this.fromTime = fromTime; }
	public Date getToTime() { return toTime; }
	public void setToTime(Date toTime) { this.toTime = toTime; }
	public Long getCreatedBy() { return createdBy; }
	public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
}
