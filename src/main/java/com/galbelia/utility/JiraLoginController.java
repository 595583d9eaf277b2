/*
 * Handles a Jira user login over POST by reading the department code, user name and base URL from
 * the JSON body and the Authorization header into a user map for JiraAuthImpl. Only an authorized
 * user reaches DefaultAuthenticateImpl, whose result becomes the response body; every other path
 * returns null.
 */
package com.galbelia.utility;

import com.galbelia.logs.AuditLoggerUtil;
import com.galbelia.services.DefaultAuthenticateImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v5/jira")
public class JiraLoginController {

	/**
	 * Login service to authorize the jira user(s).
	 * 
	 * @param data
	 * @param headers
	 * @return the authentication response, or null if the user is not authorized
	 */
	@PostMapping(path = "/user", consumes = "application/json", produces="application/json")
	public String getsecurekey(@RequestBody Map<String, Object> data, @RequestHeader HttpHeaders headers) {
		// Starts as an empty string so the catch block still has a department to log when reading
		// the body throws, for example when data is null.
		String department="";
		try {
			// An absent key yields null, but a key present with a null value makes toString throw,
			// ending in the catch and a null response.
			department = data.containsKey("dc") ? data.get("dc").toString() : null;
			String authtoken = headers.containsKey("Authorization") ? headers.getFirst("Authorization") : null;
			String username = data.containsKey("userName") ? data.get("userName").toString() : null;
			String baseurl = data.containsKey("baseurl") ? data.get("baseurl").toString() : null;
			JiraAuthImpl jiraAuth=new JiraAuthImpl();
			jiraAuth.checkAddDepartment(department,baseurl);
			Map<String, Object> user =new HashMap<>();
			user.put("isEmbed", false);
			user.put("deptCode", department);
			user.put("userName", username);
			user.put("ext", "false");
			if (authtoken != null) {
				user.put("Authorization", authtoken);
			}
			user.put("traceid", UUID.randomUUID().toString());
			if (jiraAuth.isAuthorize(user)) {
				// The base URL is added only after authorization succeeds, so isAuthorize sees the
				// map without it.
				if (baseurl != null) {
					user.put("baseurl", baseurl);
				}
				return new DefaultAuthenticateImpl().authenticated(user);
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraLoginController.class, "Unauthorized User", "First Login", department, e);
			return null;
		}
		return null;
	}
}
