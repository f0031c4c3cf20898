package com.bravavia.beans;

/**
 * One media item of a notification's detail: its URL and its type (0 image, 1 audio, 2 video, as
 * in Constant.MULTIMEDIA_TYPE_*).
 */
public class MultimediaInfo {
	private String url;
	private String type;

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}
}
