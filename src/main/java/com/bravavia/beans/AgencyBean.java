/*
 * Carries one agency's values, all as strings: the code that identifies it, its display name, its
 * enable flag, its badge count and its ringtone name. It is filled either through the
 * four-argument constructor or field by field through the setters.
 */
package com.bravavia.beans;

/**
 * One agency the device is subscribed to, as listed by the server and stored in tbl_agency.
 */
public class AgencyBean {
	private String agency_code;
	private String agency_name;
	private String enable;
	private String badges;
	private String ringtone;

	public AgencyBean() {
	}

	/**
	 * Badges is left null here; only setBadges fills it.
	 */
	public AgencyBean(String agency_code, String agency_name, String enable, String ringtone) {
		this.agency_code = agency_code;
		this.agency_name = agency_name;
		this.enable = enable;
		this.ringtone = ringtone;
	}

	public String getAgency_code() {
		return agency_code;
	}

	public void setAgency_code(String agency_code) {
		this.agency_code = agency_code;
	}

	public String getAgency_name() {
		return agency_name;
	}

	public void setAgency_name(String agency_name) {
		this.agency_name = agency_name;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public void setBadges(String badges) {
		this.badges = badges;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}
}
