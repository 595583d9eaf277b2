/*
 * Holds the user part of a session answer as thirty-five string properties, each with a plain
 * getter and setter. Nothing is validated or converted: the many Option fields, status and the
 * show fields are all free text, and every field stays null until its setter runs. The class has
 * only the implicit no-argument constructor, so a mapper can build it and fill it by setter name.
 */
package com.galbelia.security;

/**
 * The user of a session answer.
 */
public class User {

	/**
	 * The Option fields from here through scheduleOption share one shape: one string each, with no
	 * set of allowed values fixed by this class.
	 */
	private String adhocOption;
	private String adminOption;
	private String alertsOption;
	private String annotationOption;
	/**
	 * backupFor and backupUserId are independent strings; nothing here ties one to the other or
	 * checks that either names an existing user.
	 */
	private String backupFor;
	private String backupUserId;
	private String dashboardOption;
	private String datasetOption;
	/**
	 * Snake-case name: a bean mapper such as Jackson reads the property as default_dashboard from
	 * getDefault_dashboard and setDefault_dashboard.
	 */
	private String default_dashboard;
	private String department;
	private String email;
	private String firstName;
	private String homeFolder;
	/**
	 * landing_page uses the same snake-case naming as default_dashboard, unlike the camel-case
	 * fields around it, so its property name keeps the underscore.
	 */
	private String landing_page;
	private String lastName;
	private String locale;
	/**
	 * managerUserId is stored as given; no link to another User object is kept or checked.
	 */
	private String managerUserId;
	private String mappingOption;
	private String mergeReportOption;
	private String messageOption;
	/**
	 * notification and notificationOption are separate properties; setting one leaves the other
	 * unchanged.
	 */
	private String notification;
	private String notificationOption;
	private String parameterOption;
	private String quickRunOption;
	private String reportOption;
	private String requestOption;
	private String resourceOption;
	private String scheduleOption;
	/**
	 * showimage and showname are all lower case, so their accessors are getShowimage and
	 * getShowname and the property names stay showimage and showname.
	 */
	private String showimage;
	private String showname;
	/**
	 * status is a plain string, so any value, including an empty one, is accepted.
	 */
	private String status;
	private String theme;
	/**
	 * timezone and locale are kept as strings; nothing here parses them into java.time or Locale
	 * values.
	 */
	private String timezone;
	private String userName;
	private String userType;

	/**
	 * Each getter, like this one, returns the field as stored, which is null until the matching
	 * setter has run.
	 */
	public String getAdhocOption() {
		return adhocOption;
	}

	/**
	 * Each setter, like this one, simply replaces the field; null is stored as is, and the next
	 * get returns it.
	 */
	public void setAdhocOption(String adhocOption) {
		this.adhocOption = adhocOption;
	}

	public String getAdminOption() {
		return adminOption;
	}

	public void setAdminOption(String adminOption) {
		this.adminOption = adminOption;
	}

	public String getAlertsOption() {
		return alertsOption;
	}

	public void setAlertsOption(String alertsOption) {
		this.alertsOption = alertsOption;
	}

	public String getAnnotationOption() {
		return annotationOption;
	}

	public void setAnnotationOption(String annotationOption) {
		this.annotationOption = annotationOption;
	}

	public String getBackupFor() {
		return backupFor;
	}

	public void setBackupFor(String backupFor) {
		this.backupFor = backupFor;
	}

	public String getBackupUserId() {
		return backupUserId;
	}

	public void setBackupUserId(String backupUserId) {
		this.backupUserId = backupUserId;
	}

	public String getDashboardOption() {
		return dashboardOption;
	}

	public void setDashboardOption(String dashboardOption) {
		this.dashboardOption = dashboardOption;
	}

	public String getDatasetOption() {
		return datasetOption;
	}

	public void setDatasetOption(String datasetOption) {
		this.datasetOption = datasetOption;
	}

	public String getDefault_dashboard() {
		return default_dashboard;
	}

	public void setDefault_dashboard(String default_dashboard) {
		this.default_dashboard = default_dashboard;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getHomeFolder() {
		return homeFolder;
	}

	public void setHomeFolder(String homeFolder) {
		this.homeFolder = homeFolder;
	}

	public String getLanding_page() {
		return landing_page;
	}

	public void setLanding_page(String landing_page) {
		this.landing_page = landing_page;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getManagerUserId() {
		return managerUserId;
	}

	public void setManagerUserId(String managerUserId) {
		this.managerUserId = managerUserId;
	}

	public String getMappingOption() {
		return mappingOption;
	}

	public void setMappingOption(String mappingOption) {
		this.mappingOption = mappingOption;
	}

	public String getMergeReportOption() {
		return mergeReportOption;
	}

	public void setMergeReportOption(String mergeReportOption) {
		this.mergeReportOption = mergeReportOption;
	}

	public String getMessageOption() {
		return messageOption;
	}

	public void setMessageOption(String messageOption) {
		this.messageOption = messageOption;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getNotificationOption() {
		return notificationOption;
	}

	public void setNotificationOption(String notificationOption) {
		this.notificationOption = notificationOption;
	}

	public String getParameterOption() {
		return parameterOption;
	}

	public void setParameterOption(String parameterOption) {
		this.parameterOption = parameterOption;
	}

	public String getQuickRunOption() {
		return quickRunOption;
	}

	public void setQuickRunOption(String quickRunOption) {
		this.quickRunOption = quickRunOption;
	}

	public String getReportOption() {
		return reportOption;
	}

	public void setReportOption(String reportOption) {
		this.reportOption = reportOption;
	}

	public String getRequestOption() {
		return requestOption;
	}

	public void setRequestOption(String requestOption) {
		this.requestOption = requestOption;
	}

	public String getResourceOption() {
		return resourceOption;
	}

	public void setResourceOption(String resourceOption) {
		this.resourceOption = resourceOption;
	}

	public String getScheduleOption() {
		return scheduleOption;
	}

	public void setScheduleOption(String scheduleOption) {
		this.scheduleOption = scheduleOption;
	}

	public String getShowimage() {
		return showimage;
	}

	public void setShowimage(String showimage) {
		this.showimage = showimage;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * userName is stored separately from firstName and lastName; nothing here builds one from the
	 * others.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
