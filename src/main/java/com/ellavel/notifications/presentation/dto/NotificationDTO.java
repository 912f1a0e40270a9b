/*
 * Extends the Notification entity with view state: a checked flag, the outcome and exception of
 * the last operation, the creator's name and a list position. It also formats start, end and
 * remaining times from the entity's fromTime and toTime, measured against the current clock.
 */
package com.ellavel.notifications.presentation.dto;

import com.ellavel.common.exceptions.BaseException;
import com.ellavel.common.presentation.bean.SharedUtilsBean;
import com.ellavel.common.presentation.dto.DTOObject;
import com.ellavel.sec.business.entity.Notification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationDTO extends Notification implements DTOObject{
	
	
	
	private boolean checked;
	private Boolean lastOperationSucceed;
	private BaseException lastOperationException;
	private  String createdByUserName;
	private Integer listIndex ; 
	 
	public void setDtoCode(String dtoCode) {
	}
	
	/**
	 * Derived from the entity code; setDtoCode ignores its argument.
	 */
	public String getDtoCode() {
		
		return super.getCode().toString();
	}
	
	/**
	 * @param checked the checked to set
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	/**
	 * @return the checked
	 */
	public boolean isChecked() {
		return checked;
	}

	public void setLastOperationSucceed(Boolean lastOperationSucceed) {
		this.lastOperationSucceed = lastOperationSucceed;
	}
	public Boolean isLastOperationSucceed() {
		return lastOperationSucceed;
	}
	public void setLastOperationException( final BaseException lastOperationException) {
		this.lastOperationException = lastOperationException;
	}
	public BaseException getLastOperationException() {
		return lastOperationException;
	}
	/**
	 * lastOperationSucceed has three states; when it is null, both this method and
	 * isLastOperationHasFailed return false.
	 */
	public boolean isLastOperationHasSucceed(){
		return ((lastOperationSucceed!=null)&&(lastOperationSucceed.booleanValue()==true));
	}
	public boolean isLastOperationHasFailed(){
		return ((lastOperationSucceed!=null)&&(lastOperationSucceed.booleanValue()==false));
	}

	/**
	 * Returns an empty string when no exception is recorded; otherwise SharedUtilsBean builds the
	 * text.
	 */
	public String getErrorMessageJS() {
		if (lastOperationException != null) {
			return SharedUtilsBean.getInstance().getErrMessageJS(lastOperationException);
		}
		return "";
	}

	/**
	 * Index and DTO name are not kept: the getters return null and the setters discard their
	 * argument.
	 */
	public Long getIndex() {
		return null;
	}

	public void setIndex(Long index) {
		
	}

	public void setDtoName(String dtoName) {
		
	}

	public String getDtoName() {
		return null;
	}
	 
	public void setCreatedByUserName(String createdByUserName)
	 {
	   this.createdByUserName = createdByUserName;
	 }
	 public String getCreatedByUserName() {
	   return createdByUserName;
	 }
	  
	 /**
	  * Each part is zero-padded to two characters, and integer division truncates. For example,
	  * 125 minutes 40 seconds left gives 02:05, and 100 hours gives 100:00. A null end time gives
	  * an empty string.
	  */
	 public String getRemainTime()
	 {
		 if(super.getToTime() == null)
			 return "";
		 StringBuilder remainTimeHRSAndMNS = new StringBuilder("");
		 Long currentTime = new Date().getTime();
		 Long endTime = super.getToTime().getTime();
		 Long diffMinutes = (endTime - currentTime) / 1000 / 60;
		 Long diffHRS = diffMinutes / 60 ;
		 Long diffMNS = diffMinutes % 60 ;
		 
		 String _diffHRS = diffHRS.toString();
		 String _diffMNS = diffMNS.toString();
		 if(_diffHRS.length() < 2)
			 remainTimeHRSAndMNS.append("0");
		 remainTimeHRSAndMNS.append(_diffHRS);
		 remainTimeHRSAndMNS.append(":");
		 if(_diffMNS.length() < 2)
			 remainTimeHRSAndMNS.append("0");
		 remainTimeHRSAndMNS.append(_diffMNS);
		 
		 return remainTimeHRSAndMNS.toString();
	 }
	 public String getStartTime()
	 { 
		 // Day-month-year with 24-hour time; a new formatter on each call means no
		 // SimpleDateFormat instance is shared.
		 DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		 return dateFormat.format(super.getFromTime());
	 }
	 public String getEndTime()
	 { 
		 if(super.getToTime() == null)  
			 return "";
		 DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		 return dateFormat.format(super.getToTime());
	 }
	 /**
	  * Whole minutes to the end time, truncated toward zero and negative once the end has passed;
	  * 0 when there is no end time.
	  */
	 public Integer getRemainMinutes()
	 { 
		 if(super.getToTime() == null)  
			 return 0;
		 Long currentTime = new Date().getTime(); 
		  Long endTime = super.getToTime().getTime();
		  Long diffMinutes = (endTime - currentTime) / 1000 / 60;
		  return diffMinutes.intValue(); 
	 }
	 
	public void setListIndex(Integer listIndex){  this.listIndex = listIndex; }
	 public Integer getListIndex() { return listIndex;}
}
