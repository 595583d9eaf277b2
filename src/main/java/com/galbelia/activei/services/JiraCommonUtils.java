/*
 * Builds user and session data for logins tied to a Jira department, and checks JWTs. checkUser
 * fetches a user's profile from a URL with a JWT header and decides admin status by matching the
 * user's system roles against JiraAuthImpl's admin role list. It then fills defaults from
 * user_default.properties and either creates the user or merges the stored one. userProperty turns
 * a user map into an AuthProperty with a fresh UUID token and the department's roles. checkUser,
 * getAllJiraRoles, validateToken and getClientKey log failures through AuditLoggerUtil and return
 * null, false or an empty list instead of throwing.
 */
package com.galbelia.activei.services;

import com.galbelia.core.aiv.GetBean;
import com.galbelia.core.aiv.JiraAuthFilter;
import com.galbelia.logs.AuditLoggerUtil;
import com.galbelia.security.AuthProperty;
import com.galbelia.security.User;
import com.galbelia.utility.JiraAuthImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class JiraCommonUtils {

	/**
	 * body must carry non-null values for every key read without a containsKey check, such as the
	 * option flags, backupUserId, notification, showimage, showname, status, timezone and the
	 * userName used for the role lookup; otherwise a NullPointerException ends the call. Optional
	 * keys fall back to null or to defaults: locale en, managerUserId 0, theme theme and userType
	 * INT.
	 */
	public AuthProperty userProperty(Map<String, Object> body,String department,String traceid) throws JSONException {
		AuthProperty au = new AuthProperty();
		// Every call makes a new random token, so two calls for the same user give different
		// tokens.
		au.setToken(UUID.randomUUID().toString());

		au.setDataLimit("500");
		// Getting all roles from Jira
		List<Map<String, Object>> roles = getAllJiraRoles(body.get("userName").toString(), JiraConfig.atlassian_url.get(department), department, traceid);
		System.out.println(roles.toString());
		StringBuilder rolesBuilder = new StringBuilder();
		// The counter puts a comma before every name but the first, so roles named A and B give
		// A,B with no spaces.
		int i = 0;
		for (Map<String,Object> role : roles) {
			if (i > 0) {
				rolesBuilder.append(",");

			} rolesBuilder.append(role.get("name"));
			i++;
		}
		au.setRoles(rolesBuilder.toString());
		au.setHelp_baseurl("");
		au.setRecordLimit("500");
		au.setSessionTimeout("20");
		au.setDateFormat("");
		User u = new User();
		u.setAdhocOption(body.get("adhocOption").toString());
		u.setAdminOption(body.get("adminOption").toString());
		u.setAlertsOption(body.get("alertsOption").toString());
		u.setBackupUserId(body.get("backupUserId").toString());
		u.setAnnotationOption(body.get("annotationOption").toString());
		u.setBackupFor(body.containsKey("backupFor")  && body.get("backupFor") != null? body.get("backupFor").toString() : null);
		u.setDashboardOption(body.get("dashboardOption").toString());
		u.setDatasetOption(body.get("datasetOption").toString());
		u.setDefault_dashboard(body.containsKey("default_dashboard") && body.get("default_dashboard") != null ? body.get("default_dashboard").toString() : null);
		u.setDepartment(department);
		u.setEmail(body.containsKey("email") && body.get("email") != null ? body.get("email").toString() : null);
		u.setFirstName(body.containsKey("firstName") && body.get("firstName") != null ? body.get("firstName").toString() : null);
		u.setHomeFolder(body.containsKey("homeFolder") && body.get("homeFolder") != null ? body.get("homeFolder").toString() : null);
		u.setLanding_page(body.containsKey("landing_page") && body.get("landing_page") != null ? body.get("landing_page").toString() : null);
		u.setLastName(body.containsKey("lastName") && body.get("lastName") != null ? body.get("lastName").toString() : null);
		u.setLocale(body.containsKey("locale") && body.get("locale") != null ? body.get("locale").toString() : "en");
		u.setManagerUserId(body.containsKey("managerUserId") && body.get("managerUserId") != null ? body.get("managerUserId").toString() : "0");
		u.setMappingOption(body.get("mappingOption").toString());
		u.setMergeReportOption(body.get("mergeReportOption").toString());
		u.setMessageOption(body.get("messageOption").toString());
		u.setNotification(body.get("notification").toString());
		u.setNotificationOption(body.get("notificationOption").toString());
		u.setParameterOption(body.get("parameterOption").toString());
		u.setQuickRunOption(body.get("quickRunOption").toString());
		u.setReportOption(body.get("reportOption").toString());
		u.setRequestOption(body.get("requestOption").toString());
		u.setResourceOption(body.get("resourceOption").toString());
		u.setScheduleOption(body.get("scheduleOption").toString());
		u.setShowimage(body.get("showimage").toString());
		u.setShowname(body.get("showname").toString());
		u.setStatus(body.get("status").toString());
		u.setTheme(body.containsKey("theme") && body.get("theme") != null ? body.get("theme").toString() : "theme");
		u.setTimezone(body.get("timezone").toString());
		u.setUserName(body.containsKey("userName") ? body.get("userName").toString() : null);
		u.setUserType(body.containsKey("userType") && body.get("userType") != null ? body.get("userType").toString() : "INT");
		au.setExt("false");
		au.setUser(u);
		return au;
	}


	/**
	 * Writes each byte as two lowercase hex digits, negative bytes included: bytes 0x0A and 0xFF
	 * give 0aff. An empty array gives an empty string.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for(int i = 0; i < bytes.length; i++) {
			hex.append(String.format("%02x", bytes[i]));
		}
		return hex.toString();
	}

	/**
	 * Roles come from JiraAuthImpl.getAllRoles for the department, called with an empty options
	 * map. Any exception is logged and becomes an empty list.
	 */
	public List<Map<String, Object>> getAllJiraRoles(String id, String url, String deptCode, String traceid) {
		try{

			 JiraAuthImpl jai = new JiraAuthImpl();
			 return jai.getAllRoles(deptCode, new HashMap<>());
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}
	return  List.of();

	}


	/**
	 * Builds a minimal user map holding only department, deptCode (both set to the department) and
	 * userName.
	 */
	public Map<String, Object> getAuthTimeUser(String userId,String department,String url,String traceid,Map<String, Object>  data) {
		try{
			Map<String, Object> userProps = new HashMap<String,Object>();
			userProps.put("department", department);
			userProps.put("deptCode", department);
			userProps.put("userName", userId);
			return userProps;

		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, getClass().getName(), e.getMessage(),
					traceid, department, e);
		}
		return  null;

	}
	/**
	 * Returns the user map, or null after logging when the HTTP call, JSON parsing, a missing
	 * displayName or any JiraAuthImpl call throws.
	 */
	public Map<String, Object> checkUser(String userId, String token,String department,String url,String traceid) {
		try {
			HttpClient httpClient = HttpClient.newHttpClient();

            // The token goes in the Authorization header under the JWT scheme, and the response
            // body is read as a JSON object of user fields.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
					.header("Authorization", "JWT "+token)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			AuditLoggerUtil.log(1, 2, JiraAuthFilter.class, response.body(), "AUTH", "AUTH",null);
			ObjectMapper objectMapper = new ObjectMapper();

			// Convert JSON string to Map
			Map<String, Object> responseMap = objectMapper.readValue(response.body(), Map.class);
			JSONObject jo = new JSONObject(responseMap);
			Map<String, Object>  userProps = new HashMap<String,Object>();

				// CHECK IF USER IS ADMIN
				JiraAuthImpl jai = new JiraAuthImpl();
				List<Map<String, Object>> systemRoles = jai.getJiraSystemRoles(userId, department, traceid);
				List<String> adminRoles = jai.getJiraRoles();
				boolean isAdmin = false;
				// The user is an admin if any of their system roles is an admin role
				for (int j = 0; j < systemRoles.size(); j++) {
					if (adminRoles.contains(systemRoles.get(j).get("name").toString())) {
						isAdmin = true;
						break;
					}
				}
			// Keys prefixed admin_ apply to admins and keys prefixed demo_ apply to everyone else.
			// Each is stored under the text between the first and second underscore, so
			// admin_reportOption becomes reportOption and admin_a_b would become a.
			Properties props= PropertiesLoaderUtils.loadProperties(new FileUrlResource(GetBean.REPOSITORYLOCATION_PATH+"/econfig/user_default.properties"));
			Iterator<Object> iter = props.keySet().iterator();
			while(iter.hasNext()){
				String propName = iter.next().toString();
				if(isAdmin && propName.startsWith("admin_")){
					userProps.put(propName.split("_")[1], props.get(propName));
				}else if((!isAdmin) && propName.startsWith("demo_")){
					userProps.put(propName.split("_")[1], props.get(propName));
				}
			}

			String emailId = jo.has("emailAddress") ? jo.getString("emailAddress") : null;
			// These fixed values are put after the property defaults, so they replace any default
			// with the same key. displayName must be present, or getString throws and the method
			// returns null.
			userProps.put("firstName", jo.getString("displayName"));
			userProps.put("lastName", null);
			userProps.put("userName", userId);
			userProps.put("email", emailId);
			userProps.put("backupUserId", "");
			userProps.put("department", department);
			userProps.put("deptCode", department);
			userProps.put("homeFolder", "/"+userId);
			userProps.put("landing_page", "Documents/Reports");
			userProps.put("managerUserId", "");
			userProps.put("default_dashboard", "");
			userProps.put("locale", "en");
			userProps.put("timezone", "SYSTEM");
			userProps.put("notification", "0");
			userProps.put("showname", "1");
			userProps.put("showimage", "1");
			userProps.put("status", "Active");
			userProps.put("userType", "INT");

			// A new user is created from the built map. An existing user's stored values are
			// merged over the defaults, the fetched name and the email before the map is returned.
			if(!jai.isUserExists(userProps.get("userName").toString(), department)) {

				jai.CreateEditUser(userProps, department);
				// Admins get a role update whose roles value is the department code, whether the
				// user is new or already exists.
				if(isAdmin) {
					Map<String, Object>  bdy = new HashMap<String,Object>();
					bdy.put("roles", department);
					bdy.put("userName", userId);
					jai.updateRolesForUser(bdy,userId ,department , traceid);
				}
				return userProps;

			} else {
				Map<String, Object> existinguser = jai.getUserByNameExisting(userProps.get("userName").toString(), department);
				// Overwrite the defaults with the existing user's properties
				userProps.putAll(existinguser);
				if(isAdmin) {
					Map<String, Object>  bdy = new HashMap<String,Object>();
					bdy.put("roles", department);
					bdy.put("userName", userId);
					jai.updateRolesForUser(bdy, userId ,department , traceid);
				}
				return userProps;
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, getClass().getName(), e.getMessage(),
					traceid, department, e);
		}

		return  null;

	}

	/**
	 * The secret's UTF-8 bytes form the HMAC key. A bad signature, malformed or expired token, or
	 * null argument is caught and logged, and the method returns false instead of throwing.
	 */
	public boolean validateToken(String jwtToken, String secret, String deptCode,String traceid) {
		try {

			AuditLoggerUtil.log(1, 2, getClass().getName(), "Validating token", traceid, deptCode,null);
			// Parse the JWT token
			Jwts.parserBuilder()
					.setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
					.build()
					.parseClaimsJws(jwtToken)
					.getBody();

			AuditLoggerUtil.log(1, 1, getClass().getName(), "Is Valid", traceid, deptCode,null);
			return  true;
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}
		return false;

	}

	/**
	 * Uses the same key handling as validateToken, but parse failures reach the caller instead of
	 * being logged, so callers must catch them or pass an already validated token.
	 */
	public Claims extractClaims(String jwtToken, String secret) {
			return  Jwts.parser()
					.setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
					.parseClaimsJws(jwtToken)
					.getBody();
	}


	/**
	 * Reads the iss claim without any key; if parsing fails, the error is logged and null is
	 * returned.
	 */
	public String getClientKey(String jwtToken, String deptCode, String traceid) {
		try {

			// Parse the unsigned JWT
			Claims claims = Jwts.parserBuilder().build().parseClaimsJwt(jwtToken).getBody();
			// The client key is the token's issuer
			return claims.getIssuer();
		} catch (Exception e) {
			AuditLoggerUtil.log(2, 2, getClass().getName(), e.getMessage(),
					traceid, deptCode, e);
		}
		return  null;

	}

}
