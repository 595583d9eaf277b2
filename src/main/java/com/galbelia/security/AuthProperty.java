/*
 * Holds a login's session answer as plain bean properties: a token, several settings kept as
 * strings, and the nested User. Every field starts null and is only set and read through its
 * getter and setter, with no checks or conversion.
 */
package com.galbelia.security;

/**
 * The session answer of a login.
 */
public class AuthProperty {

	private String token;
	private String dataLimit;
	private String roles;
	/**
	 * A bean mapper such as Jackson takes the property name help_baseurl from this getter and
	 * setter, keeping the underscore.
	 */
	private String help_baseurl;
	/**
	 * recordLimit, dataLimit and sessionTimeout are strings, so any text is accepted and no
	 * numeric range is checked here.
	 */
	private String recordLimit;
	private String sessionTimeout;
	private String dateFormat;
	private String ext;
	private User user;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDataLimit() {
		return dataLimit;
	}

	public void setDataLimit(String dataLimit) {
		this.dataLimit = dataLimit;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getHelp_baseurl() {
		return help_baseurl;
	}

	public void setHelp_baseurl(String help_baseurl) {
		this.help_baseurl = help_baseurl;
	}

	public String getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(String recordLimit) {
		this.recordLimit = recordLimit;
	}

	public String getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(String sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
