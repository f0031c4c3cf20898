package com.bravavia.beans;

import java.util.ArrayList;
import java.util.List;

public class NotificationListContainer {
	private String success;
	private List<NotificationInfo> list = new ArrayList<NotificationInfo>();
	private List<NotificationInfo> detail = new ArrayList<NotificationInfo>();
	/**
	 * @return the allNotificationlist
	 */
	public List<NotificationInfo> getAllNotificationlist() {
		return list;
	}
	/**
	 * @param allNotificationlist the allNotificationlist to set
	 */
	public void setAllNotificationlist(List<NotificationInfo> allNotificationlist) {
		this.list = allNotificationlist;
	}
	/**
	 * @return the detailList
	 */
	public List<NotificationInfo> getDetailList() {
		return detail;
	}
	/**
	 * @param detailList the detailList to set
	 */
	public void setDetailList(List<NotificationInfo> detailList) {
		this.detail = detailList;
	}
	/**
	 * @return the success
	 */
	public String getSuccess() {
		return success;
	}
	/**
	 * @param success the success to set
	 */
	public void setSuccess(String success) {
		this.success = success;
	}
	@Override
	public String toString() {
		return "NotificationListContainer [success=" + success
				+ ", allNotificationlist=" + list + ", detailList=" + detail + "]";
	}
}
