/*
 * Integration tests that post login requests to /v5/jira/user on a server at a random port and
 * check the JSON session that comes back. Before each test, registerClients clears two departments
 * from three security tables and re-inserts a client row holding each department's shared secret,
 * so every test starts with no stored users. login builds the request and adds an Authorization
 * header only when one is given, while jwt signs a short-lived token with one department's secret.
 */
package com.galbelia.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Logins through the real controller, against PostgreSQL and the Jira stand-in (scripts/jira-stub.sh).
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class JiraLoginControllerTests {

	static final String JIRA = "https://localhost:8443";
	static final String ACME_SECRET = "acme-shared-secret-of-32-characters!";
	static final String BETA_SECRET = "beta-shared-secret-of-32-characters!";

	@Autowired
	TestRestTemplate rest;
	@Autowired
	DataSource dataSource;
	NamedParameterJdbcTemplate namedjdbc;

	@BeforeEach
	void registerClients() {
		namedjdbc = new NamedParameterJdbcTemplate(dataSource);
		// clientkey and department both take the department name, and deleting first lets the
		// insert run again without duplicate rows.
		for (String[] client : new String[][] {{"TEST_ACME", ACME_SECRET}, {"TEST_BETA", BETA_SECRET}}) {
			MapSqlParameterSource params = new MapSqlParameterSource("department", client[0])
					.addValue("secret", client[1]).addValue("baseurl", JIRA);
			namedjdbc.update("delete from security.ai_jira_client where department=:department", params);
			namedjdbc.update("delete from security.users where department=:department", params);
			namedjdbc.update("delete from security.user_roles where department=:department", params);
			namedjdbc.update("insert into security.ai_jira_client (clientkey, sharedsecret, baseurl, department)"
					+ " values (:department, :secret, :baseurl, :department)", params);
		}
	}

	static String jwt(String secret) {
		// The token expires 300000 ms, five minutes, after signing; each secret is 36 UTF-8 bytes
		// (288 bits), above the 256-bit minimum that Keys.hmacShaKeyFor demands.
		return "JWT " + Jwts.builder().setIssuer("client").setExpiration(new Date(System.currentTimeMillis() + 300000))
				.signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
	}

	JsonNode login(String department, String userName, String authorization) throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		if (authorization != null) {
			headers.set("Authorization", authorization);
		}
		Map<String, Object> data = Map.of("dc", department, "userName", userName, "baseurl", JIRA);
		String answer = rest.postForObject("/v5/jira/user", new HttpEntity<>(data, headers), String.class);
		// An empty response body becomes null, which the last test expects when a login is
		// refused.
		return answer == null ? null : new ObjectMapper().readTree(answer);
	}

	@Test
	void adminsFirstLoginStoresTheUserAndTheNextReadsItBack() throws Exception {
		JsonNode session = login("TEST_ACME", "ada", jwt(ACME_SECRET));
		assertEquals("TEST_ACME", session.get("roles").asText());
		assertEquals("1", session.get("user").get("adminOption").asText());
		assertEquals("Ada Admin", session.get("user").get("firstName").asText());
		assertEquals("ada@example.com", session.get("user").get("email").asText());

		MapSqlParameterSource user = new MapSqlParameterSource("department", "TEST_ACME").addValue("username", "ada");
		// Changing the stored first name shows that the second login reads the saved row; fetching
		// the user again would bring back "Ada Admin".
		namedjdbc.update("update security.users set properties = replace(properties, 'Ada Admin', 'Ada Stored')"
				+ " where department=:department and username=:username", user);
		session = login("TEST_ACME", "ada", jwt(ACME_SECRET));
		assertEquals("Ada Stored", session.get("user").get("firstName").asText());
		assertEquals("TEST_ACME", session.get("roles").asText());
	}

	@Test
	void userInNoAdminGroupGetsNoRole() throws Exception {
		JsonNode session = login("TEST_BETA", "cyd", jwt(BETA_SECRET));
		// A user outside every admin group gets an empty roles string and adminOption 0.
		assertEquals("", session.get("roles").asText());
		assertEquals("0", session.get("user").get("adminOption").asText());
		// One row counted proves the user is stored even without a role.
		assertEquals(1, namedjdbc.queryForObject("select count(*) from security.users where department=:department",
				new MapSqlParameterSource("department", "TEST_BETA"), Integer.class));
	}

	@Test
	void noSessionWithoutATokenOrWithOneOfAnotherSecret() throws Exception {
		assertNull(login("TEST_ACME", "ada", null));
		// The token is signed with the beta secret but sent for the acme department, so it fails
		// the check against acme's stored secret.
		assertNull(login("TEST_ACME", "ada", jwt(BETA_SECRET)));
	}
}
