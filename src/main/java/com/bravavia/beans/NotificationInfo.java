/*
 * Carries one notification as the JSON reader fills it by key: its id, title, content, date, read
 * status and media items. Only the status can be changed afterwards, through setStatus.
 */
package com.bravavia.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * One notification of the JSON API. The field names are the API's keys.
 */
public class NotificationInfo {
	private String id;
	private String title;
	private String content;
	private String date;
	private String status;
	/**
	 * Starts as an empty list, so until it is replaced the getter never returns null.
	 */
	private List<MultimediaInfo> multimedia = new ArrayList<MultimediaInfo>();

	public String getNotificationId() {
		return id;
	}

	public String getNotificationTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<MultimediaInfo> getMultimediaType() {
		return multimedia;
	}
}
