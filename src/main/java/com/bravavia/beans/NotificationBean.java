package com.bravavia.beans;

/**
 * One prior alert of an agency, as the SOAP server's GetPriorAlerts lists it.
 */
public class NotificationBean {
	private String notificationId;
	private String title;
	private String description;
	private String time;

	public NotificationBean(String notificationId, String title, String description, String time) {
		this.notificationId = notificationId;
		this.title = title;
		this.description = description;
		this.time = time;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTime() {
		return time;
	}
}
