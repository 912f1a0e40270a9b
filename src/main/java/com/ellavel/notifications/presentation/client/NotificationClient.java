/*
 * Fetches a user's active notifications from NotificationBO and fills in each creator's name
 * through UserBO, using one instance created when the class initializes.
 */
package com.ellavel.notifications.presentation.client;

import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.notifications.presentation.dto.NotificationDTO;
import com.ellavel.sec.business.bo.NotificationBO;
import com.ellavel.sec.business.bo.UserBO;
import com.ellavel.sec.business.entity.User;

import java.util.List;

public class NotificationClient {

	private static NotificationClient instance = new NotificationClient();
	
     private   NotificationBO	notificationBO;
      private UserBO userBO;
     
     /**
 	 * Default constructor to avoid instantiation
 	 */
 	private NotificationClient() {
 		// Any Throwable from either lookup is printed and swallowed, so class initialization
 		// succeeds but a field left null stays null for the life of the instance.
 		try {
             notificationBO = NotificationBO.getInstance();
             userBO = UserBO.getInstance();
         } catch (Throwable e) {
             e.printStackTrace();
         }
 	}
   
	 /**
		 * Gets the NotificationClient instance
		 * @return singleton instance
		 */
	 	public static NotificationClient  getInstance() {
	 		return instance;
	 	}
	 	
	 	
	 	/**
	 	 * For each notification with a creator code, it loads that User by primary key, takes the
	 	 * civil number and stores the employee name found for it. Entries without a creator keep a
	 	 * null name. DAOException is passed on to the caller.
	 	 */
	 	public List getActiveNotificByUser (Long userCode) throws DAOException{
	 		  
	 		List<NotificationDTO> notificationList = notificationBO.getActiveNotificByUser(NotificationDTO.class, userCode);
	 			for (NotificationDTO notificationDTO : notificationList)
	 			{
	 				Long createdByUserCode = notificationDTO.getCreatedBy();
	 				if (createdByUserCode != null)
	 					 {						
	 						Long createdByUserCivilId = userBO.getByPK(User.class, createdByUserCode).getCivilNo();			
	 						notificationDTO.setCreatedByUserName(userBO.getEmpName(createdByUserCivilId));
	 					}
	 			}
	 		
	 		return notificationList;
	 		
	 	}
	 	
	 
}
