/*
 * Builds the JSON session answer for an authorized user map. It takes the name, token and base
 * URL, has JiraCommonUtils check the user against Jira's user endpoint, and writes the resulting
 * properties with Jackson; any failure is logged and gives null.
 */
package com.galbelia.services;

import com.galbelia.activei.services.JiraCommonUtils;
import com.galbelia.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class DefaultAuthenticateImpl {

	/**
	 * The session answer of an authorized user, as JSON.
	 */
	public String authenticated(Map<String, Object> user) {
		String deptCode = (String) user.get("deptCode");
		String traceid = (String) user.get("traceid");
		try {
			JiraCommonUtils jiraCommonUtils = new JiraCommonUtils();
			// A missing userName or Authorization key throws NullPointerException, which the catch
			// turns into null.
			String userName = user.get("userName").toString();
			// Only a leading "JWT " is removed; a bare token passes through unchanged.
			String token = user.get("Authorization").toString().replaceFirst("^JWT ", "");
			Map<String, Object> userProps = jiraCommonUtils.checkUser(userName, token, deptCode,
					user.get("baseurl") + "/rest/api/3/user?accountId=" + userName, traceid);
			return new ObjectMapper().writeValueAsString(jiraCommonUtils.userProperty(userProps, deptCode, traceid));
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, DefaultAuthenticateImpl.class, e.getMessage(), traceid, deptCode, e);
			return null;
		}
	}
}
