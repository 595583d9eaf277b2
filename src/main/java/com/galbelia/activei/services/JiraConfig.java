/*
 * Holds Jira settings in static fields that Spring fills through the @Value setters when the bean
 * is created, so static readers see values only after that; atlassian_url maps department codes to
 * URLs.
 */
package com.galbelia.activei.services;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JiraConfig {

	public static Map<String,String> atlassian_url = new HashMap<String,String>();
	public static String jiraAdminRoles;

	@Value("${jiraAdminRoles}")
	public void setJiraAdminRoles(String jiraAdminRoles) {
		JiraConfig.jiraAdminRoles = jiraAdminRoles;
	}

	public static String nodeurl;
	@Value("${app.nodeurl}")
	public void setNodeurl(String nodeurl) {
		JiraConfig.nodeurl = nodeurl;
	}
}
