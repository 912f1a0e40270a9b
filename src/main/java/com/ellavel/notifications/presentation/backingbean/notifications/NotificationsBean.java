/*
 * Keeps one session's active notifications, fetched by user code through NotificationClient, and
 * derives from them the type-1 blocker subset, counts, the number expired, the alerts to show and
 * a JSON list. Many getters change state: getActiveUserNotifications loads the list on first use
 * through initList, getBlockerActiveUserNotifications rebuilds and stores the blocker list on each
 * call, and getListExpiredSize calls refreshAll when the expired count moves. refreshAll refetches
 * the list, resets the blocker position and sets the total count. initList passes this bean and
 * its user code to the static OracleDcn, and unbinding from the session removes the bean from it.
 */
package com.ellavel.notifications.presentation.backingbean.notifications;

import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.notifications.presentation.client.NotificationClient;
import com.ellavel.notifications.presentation.dto.NotificationDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.faces.component.html.HtmlDataTable;
import javax.faces.component.html.HtmlInputText;
import javax.faces.event.ValueChangeEvent;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NotificationsBean  implements Serializable, HttpSessionBindingListener  {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Cached total for the view; a null or zero value makes getNotificationsCount recompute it.
	 */
	private Long notificationsCount;
	private  HtmlDataTable activeNotificationsTable = new HtmlDataTable();
	private List<NotificationDTO> activeUserNotifications;
	private List<NotificationDTO> blockerActiveUserNotifications;
	private NotificationDTO selectedBlockerNotificationForAlert;
	/**
	 * Not serialized with the session; getNotificationClient fetches the singleton again whenever
	 * this is null, for example after the bean is restored.
	 */
	private transient  NotificationClient notificationClient;
	private NotificationDTO selectedNotificationForAlert;
	private static OracleDcn oracleDCN;
	private int activeUserNotificationsCount  ; 
	
	/**
	 * Position in the blocker list of the blocker alert to show; null reads as 0, and refreshAll
	 * resets it to 0.
	 */
	private Integer currentBlockerListIndex ;
	private Integer listExpiredSize ;
	/**
	 * Expired count seen by the last successful getListExpiredSize call, used to decide whether to
	 * refresh; null reads as 0.
	 */
	private Integer previousListExpiredSize;
	private Integer blockerListSize ;
	
	private Long userCode;
	
	/**
	 * Used as a position in activeUserNotifications, not as a record id; null reads as 0.
	 */
	private  Long selectedNotificationId;
	 
 public NotificationsBean()
  {
	  
	  System.out.println("========== Initializing Notification Bean ==========");
	  // Only the first bean constructed fetches the OracleDcn instance; later beans reuse the
	  // static reference.
	  if(oracleDCN == null)
	  { 
		  oracleDCN=OracleDcn.getInstance();
	  }
	  
 }
 
 public void valueBound(HttpSessionBindingEvent event){
 }
 
 // The session has ended or dropped this bean: change events no longer reload it.
 public void valueUnbound(HttpSessionBindingEvent event){
	 oracleDCN.removeInstance(this);
 }
 
 /**
  * Passes this bean and the current user code to OracleDcn on every call. It fetches the list only
  * when none is loaded. On a DAOException the list stays null, so the next
  * getActiveUserNotifications call runs initList again.
  */
 public void initList(){
	 oracleDCN.addInstance(this, getUserCode());
	 if(activeUserNotifications == null) {
		 try {
			 System.out.println("Initate get nOtifications First time for user code:"+getUserCode());
			setActiveUserNotifications(getNotificationClient().getActiveNotificByUser(getUserCode()));
		} catch (DAOException e) {
			e.printStackTrace();
		}
		 
	 }
	if(this.blockerActiveUserNotifications  == null) 
		 this.getBlockerActiveUserNotifications();
 }
 
 
 public void setNotificationsCount(Long notificationsCount)
 {
   this.notificationsCount = notificationsCount;
 }
 public Long getNotificationsCount() {
   
	   // The count is recomputed only when it is unset or zero, so a non-zero count stays until
	   // refreshAll or the setter changes it. With no list, the blocker list is cleared and the
	   // count becomes 0.
	   if(notificationsCount == null || notificationsCount == 0)
	   {
		   if(getActiveUserNotifications() !=null){
			   notificationsCount = (long) getActiveUserNotificationsCount();
			   getBlockerActiveUserNotifications();
		}else{
			notificationsCount = 0L;
			this.setBlockerActiveUserNotifications(null);
		}
	   }
	 
  
   return notificationsCount;
 }
 public void setActiveUserNotifications(List<NotificationDTO> activeUserNotifications)
 {
   this.activeUserNotifications = activeUserNotifications;
 }
 public List<NotificationDTO> getActiveUserNotifications()
 {
   if(activeUserNotifications==null)
	  initList();
   
   return activeUserNotifications;
 }
 public void setSelectedNotificationForAlert(NotificationDTO selectedNotificationForAlert)
 {
   this.selectedNotificationForAlert = selectedNotificationForAlert;
 }
 /**
  * The selected id is used as an index: id 2 with three notifications returns the third, and id 3
  * throws IndexOutOfBoundsException and returns null. Any other exception falls back to the first
  * entry. Clearing the field first makes an empty or missing list return null.
  */
 public NotificationDTO getSelectedNotificationForAlert(){
	 
	try {
		this.setSelectedNotificationForAlert(null);
		if(getActiveUserNotifications() != null && getActiveUserNotifications().size()> 0)
			this.setSelectedNotificationForAlert(this.activeUserNotifications.get(getSelectedNotificationId().intValue()));
		
	}catch(IndexOutOfBoundsException e){
		return null;
	}catch(Exception e){
		this.setSelectedNotificationForAlert(this.activeUserNotifications.get(0));
	}
   
  return selectedNotificationForAlert;
}
 public void setNotificationClient(NotificationClient notificationClient)
 {
   this.notificationClient = notificationClient;
 }
 public NotificationClient getNotificationClient()
 {
   if (this.notificationClient == null)
     this.notificationClient = NotificationClient.getInstance();
   return this.notificationClient;
 }
 public void setActiveNotificationsTable(HtmlDataTable activeNotificationsTable)
 {
   this.activeNotificationsTable = activeNotificationsTable;
 }
 public HtmlDataTable getActiveNotificationsTable()
 { 
   return this.activeNotificationsTable;
 }
 
 private HtmlInputText inputTextValue = new HtmlInputText();

 public void setSelectedNotificationId(Long selectedNotificationId)
 {
   this.selectedNotificationId = selectedNotificationId;
 }
 
 public Long getSelectedNotificationId()
 {
   if(this.selectedNotificationId == null)
     return 0L;
   else
     return this.selectedNotificationId;
 }
 
 
 /**
  * Reads the new value from the source HtmlInputText, which must hold a Long or the cast throws
  * ClassCastException, then prints it and the current selected id.
  */
 public void selectedIdChange(ValueChangeEvent e)
 {
	 Long newSelectedId = (Long) ((HtmlInputText) e.getSource()).getValue();
	 System.out.println(newSelectedId);
   
	 System.out.println(getSelectedNotificationId());
 }

	
 public int getActiveUserNotificationsCount()  
 { 
	 if(this.activeUserNotifications == null)
	 	return 0;
	 return this.activeUserNotifications.size(); 
}
 
/**
 * An entry is expired when it has an end time and getRemainMinutes is 0 or less, so one ending
 * within the current minute already counts. Example: with a previous count of 0 and one entry now
 * past its end, the count is 1. That differs, so refreshAll runs and 1 is stored, and a later call
 * that still finds 1 does not refresh. The count is taken from the list before any refresh. A
 * Throwable is printed, and 0 is returned without updating the previous count.
 */
public Integer getListExpiredSize() {
		try {
			int expiredSize = 0 ;
			if(activeUserNotifications == null || activeUserNotifications.size() == 0 )
				return 0 ;
			Iterator<NotificationDTO> iterator = activeUserNotifications.iterator();
			try {
				while(iterator.hasNext()){
					NotificationDTO dto = iterator.next();
					if(dto.getToTime() != null && dto.getRemainMinutes().intValue() <= 0)
						expiredSize+=1;
				}
				
			}catch(NoSuchElementException elmEx){
				elmEx.printStackTrace();
				System.out.println("Size Method");
			}
			// reload the notifications whenever the number of expired ones changes
			if(expiredSize != this.getPreviousListExpiredSize())
				this.refreshAll(getUserCode());
			
			this.previousListExpiredSize = expiredSize ;
			return expiredSize ;
			
		}catch(Throwable e){
			e.printStackTrace();
		}
		return 0;
		
		
	}
	
	/**
	 * On a DAOException the old list is kept. The blocker list is then rebuilt twice, once
	 * directly and once inside getBlockerListSize, whose result is dropped. The total count is set
	 * to the list size, or 0 when there is no list.
	 */
	public void refreshAll(Long _userCode){ 
		setCurrentBlockerListIndex(0) ;
		try {
			setUserCode(_userCode);
			System.out.println("call refresh get nOtifications for user code:"+_userCode);
			setActiveUserNotifications(getNotificationClient().getActiveNotificByUser(_userCode));
		} catch (DAOException e) {
			e.printStackTrace();
		}
	 
	getBlockerActiveUserNotifications();
	getBlockerListSize();
	
	if(activeUserNotifications != null)
	 setNotificationsCount((long)activeUserNotifications.size());
	else
		setNotificationsCount(0L);
		
	}

	


	public void setBlockerActiveUserNotifications(
			List<NotificationDTO> blockerActiveUserNotifications) {
		this.blockerActiveUserNotifications = blockerActiveUserNotifications;
	}

	/**
	 * Stamps each type-1 entry with its position in the full active list, not in the blocker list.
	 * For types [2, 1, 3, 1], the result holds the entries with listIndex 1 and 3. An empty or
	 * missing active list returns null and leaves the stored blocker list unchanged. A null type
	 * throws on unboxing, which reaches the Throwable handler and also returns null.
	 */
	public List getBlockerActiveUserNotifications() {
			try {
				int listIndex = 0 ;
				if(activeUserNotifications == null || activeUserNotifications.size() == 0 )
					return null ;
				List<NotificationDTO> blockerList = new ArrayList<NotificationDTO>();
				Iterator<NotificationDTO> iterator = activeUserNotifications.iterator();
				while(iterator.hasNext()){
					try {
						NotificationDTO dto = iterator.next();
						if(dto.getType().longValue() == 1){
							dto.setListIndex(listIndex);
							blockerList.add(dto);
						}
						listIndex++;
						
					}catch(NoSuchElementException elmEx){
						elmEx.printStackTrace();
						break;
					}
					
				}

				// Only the finished list is stored, so a request thread never reads a half-built one.
				blockerActiveUserNotifications = blockerList;
				return blockerList;
			}catch(Throwable e){
				e.printStackTrace();
			}
			return null;
		
	}
	
	public void setSelectedBlockerNotificationForAlert(
			NotificationDTO selectedBlockerNotificationForAlert) {
		this.selectedBlockerNotificationForAlert = selectedBlockerNotificationForAlert;
	}

	/**
	 * Builds the blocker list twice, then returns the entry at currentBlockerListIndex. An index
	 * out of range, such as 2 with two blockers, resets the index to 0 and returns the first
	 * blocker. With no blockers the result is null.
	 */
	public NotificationDTO getSelectedBlockerNotificationForAlert() {
		try {
			this.setSelectedBlockerNotificationForAlert(null);
			if(getBlockerActiveUserNotifications() != null)
				if(getBlockerActiveUserNotifications().size()> 0)
						this.setSelectedBlockerNotificationForAlert(this.blockerActiveUserNotifications.get(this.getCurrentBlockerListIndex()));
				
			
		}catch(IndexOutOfBoundsException e){
			this.setCurrentBlockerListIndex(0);
			if(blockerActiveUserNotifications != null && blockerActiveUserNotifications.size()>0)
				this.setSelectedBlockerNotificationForAlert(this.blockerActiveUserNotifications.get(this.getCurrentBlockerListIndex()));
			else
				return null;
		}
		return selectedBlockerNotificationForAlert;
	}
	 public void setActiveUserNotificationsCount(int activeUserNotificationsCount)
	 {
	   this.activeUserNotificationsCount = activeUserNotificationsCount;
	 }


	public void setCurrentBlockerListIndex(Integer currentBlockerListIndex) {
		this.currentBlockerListIndex = currentBlockerListIndex;
	}

	public Integer getCurrentBlockerListIndex() {
		if(this.currentBlockerListIndex == null)
			return 0;
		else
			return currentBlockerListIndex;
		 
	}

	public void setListExpiredSize(Integer listExpiredSize) {
		this.listExpiredSize =  listExpiredSize;
	}
	
	
	public void setBlockerListSize(Integer blockerListSize) {
		this.blockerListSize = blockerListSize;
	}

	/**
	 * Rebuilds the blocker list and returns its size, or 0 when there is none; the blockerListSize
	 * field is not read.
	 */
	public Integer getBlockerListSize() {
		List blockerList = this.getBlockerActiveUserNotifications();
			if(blockerList != null)
				return blockerList.size();
			else
				return 0;
	}

	public void setPreviousListExpiredSize(Integer previousListExpiredSize) {
		this.previousListExpiredSize = previousListExpiredSize;
	}

	public Integer getPreviousListExpiredSize() {
		if(this.previousListExpiredSize == null)
			this.previousListExpiredSize = 0;
		return previousListExpiredSize;
	}

	public void setUserCode(Long userCode) {
		this.userCode = userCode;
	}

	public Long getUserCode() {
		return userCode;
	}
	
	
	/**
	 * getListJsonArray runs twice here, building and stamping the array each time; the result is
	 * an empty string when there are no notifications.
	 */
	public String getListDivContent() {
		
		if(getListJsonArray()!=null)
			return this.getListJsonArray().toJSONString();
		else
			return "";
			
	}
	
			 
	
	 @SuppressWarnings("unchecked")
	public JSONArray getListJsonArray() {  
		 if(getActiveUserNotifications() != null && !getActiveUserNotifications().isEmpty()){
			 JSONArray ja = new JSONArray(); 
			 int listIndex = 0; 
			 for (NotificationDTO dto : getActiveUserNotifications()) {
				 dto.setListIndex(listIndex); 
				 ja.add(createJsonObjectFromDTO(dto)); 
				 listIndex++;
			 }
			 return ja;  
		 }
		 return null; 
	 }
	

	
	 
	 @SuppressWarnings("unchecked")
	 private JSONObject createJsonObjectFromDTO(NotificationDTO dto) {
		 JSONObject jo = new JSONObject();
		 String name = (dto.getCreatedByUserName()!=null?dto.getCreatedByUserName():"");
		 jo.put("listIndex",dto.getListIndex());  
		 jo.put("briefMsg", dto.getBriefMsg());
		 jo.put("type", dto.getType());   
		 jo.put("createdByUserName", name);   
		 return jo;
	 } 
	

	public void setInputTextValue(HtmlInputText inputTextValue) {
		this.inputTextValue = inputTextValue;
	}

	public HtmlInputText getInputTextValue() {
		return inputTextValue;
	} 
	
	
	
}
