/*
 * Backs per-department Jira authorization and user records. isAuthorize checks a JWT from the
 * request map against the shared secret stored for its department, and getJiraSystemRoles asks the
 * department's Jira site for a user's groups. The user, property and role methods use one
 * NamedParameterJdbcTemplate over the Spring DataSource and the security schema. Base URLs come
 * from the shared JiraConfig.atlassian_url map, which checkAddDepartment fills, so the map must
 * hold the department before getJiraSystemRoles runs.
 */
package com.galbelia.utility;

import com.galbelia.activei.services.JiraCommonUtils;
import com.galbelia.activei.services.JiraConfig;
import com.galbelia.core.aiv.GetBean;
import com.galbelia.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The Jira users of a department: their authorization, their Jira groups and their stored
 * properties and roles.
 */
public class JiraAuthImpl {

	NamedParameterJdbcTemplate namedjdbc;

	public JiraAuthImpl() {
		// Looks up the DataSource through the static GetBean, so this class can be built with new,
		// but only after Spring has started.
		this.namedjdbc = new NamedParameterJdbcTemplate(GetBean.getBean(DataSource.class));
	}

	public void checkAddDepartment(String department, String baseurl) {
		// putIfAbsent keeps the first URL seen for a department; a later, different URL is
		// ignored.
		JiraConfig.atlassian_url.putIfAbsent(department, baseurl);
	}

	public boolean isAuthorize(Map<String, Object> user) {
		String deptCode = (String) user.get("deptCode");
		String traceid = (String) user.get("traceid");
		try {
			// A map without the header is refused before any database call.
			if (!user.containsKey("Authorization")) {
				return false;
			}
			// Drops a leading "JWT " only, so both "JWT abc" and "abc" become abc.
			String token = user.get("Authorization").toString().replaceFirst("^JWT ", "");
			String query = "select sharedsecret from security.ai_jira_client where department=:department";
			// queryForObject needs exactly one row: no client row for the department, or several,
			// throws, and the catch answers false.
			String secret = namedjdbc.queryForObject(query, new MapSqlParameterSource("department", deptCode), String.class);
			return new JiraCommonUtils().validateToken(token, secret, deptCode, traceid);
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraAuthImpl.class, e.getMessage(), traceid, deptCode, e);
			return false;
		}
	}

	public List<Map<String, Object>> getJiraSystemRoles(String userId, String department, String traceid) {
		try {
			// With no base URL for the department, the URI starts with the text null and has no
			// scheme, so sending fails and the method returns null.
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(JiraConfig.atlassian_url.get(department) + "/rest/api/3/user/groups?accountId=" + userId))
					.header("Accept", "application/json")
					.GET()
					.build();
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			// Reads the body as a raw List whatever the status code; an error body that is a JSON
			// object makes readValue throw, which yields null.
			return new ObjectMapper().readValue(response.body(), List.class);
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraAuthImpl.class, e.getMessage(), traceid, department, e);
			return null;
		}
	}

	public List<String> getJiraRoles() {
		// Splits on commas without trimming, so "a, b" gives "a" and " b".
		return Arrays.asList(JiraConfig.jiraAdminRoles.split(","));
	}

	public boolean isUserExists(String userName, String department) {
		String query = "select count(*) from security.users where department=:department and username=:username";
		MapSqlParameterSource params = new MapSqlParameterSource("department", department).addValue("username", userName);
		// count(*) always returns one row, so the result is 0 or more and the unboxing never meets
		// null.
		return namedjdbc.queryForObject(query, params, Integer.class) > 0;
	}

	public int CreateEditUser(Map<String, Object> props, String department) throws Exception {
		// An upsert: a new (department, username) pair is inserted, and an existing one has only
		// its properties replaced. ON CONFLICT needs a unique constraint over those two columns.
		String query = "insert into security.users (department, username, properties) values (:department, :username, :properties)"
				+ " on conflict (department, username) do update set properties = excluded.properties";
		// The whole props map is stored as JSON text, and its userName entry becomes the key
		// column.
		MapSqlParameterSource params = new MapSqlParameterSource("department", department)
				.addValue("username", props.get("userName"))
				.addValue("properties", new ObjectMapper().writeValueAsString(props));
		return namedjdbc.update(query, params);
	}

	public Map<String, Object> getUserByNameExisting(String userName, String department) throws Exception {
		String query = "select properties from security.users where department=:department and username=:username";
		MapSqlParameterSource params = new MapSqlParameterSource("department", department).addValue("username", userName);
		// Throws if the user has no row, since queryForObject needs one; the stored JSON comes
		// back as a raw Map.
		return new ObjectMapper().readValue(namedjdbc.queryForObject(query, params, String.class), Map.class);
	}

	public void updateRolesForUser(Map<String, Object> body, String userId, String department, String traceid) {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource("department", department).addValue("username", userId);
			// Clears the user's roles first, so the roles string replaces the old set instead of
			// adding to it.
			namedjdbc.update("delete from security.user_roles where department=:department and username=:username", params);
			// roles is split on commas as given, with no trimming; a missing roles key throws and
			// is logged by the catch.
			for (String role : body.get("roles").toString().split(",")) {
				// The same params object is reused; addValue overwrites rolename on each pass, so
				// each insert sees the current role.
				namedjdbc.update("insert into security.user_roles (department, username, rolename) values (:department, :username, :rolename)",
						params.addValue("rolename", role));
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraAuthImpl.class, e.getMessage(), traceid, department, e);
		}
	}

	public List<Map<String, Object>> getAllRoles(String deptCode, Map<String, Object> params) {
		// distinct collapses a role held by several users into one row, returned under the column
		// label name.
		String query = "select distinct rolename as name from security.user_roles where department=:department";
		return namedjdbc.queryForList(query, new MapSqlParameterSource("department", deptCode));
	}
}
