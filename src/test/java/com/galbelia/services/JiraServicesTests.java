/*
 * Checks JiraServices against the database: listing clients, uninstalling a department's client
 * rows, and testing whether a schema exists.
 */
package com.galbelia.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@SpringBootTest
class JiraServicesTests {

	@Autowired
	DataSource dataSource;

	long clientsOf(JiraServices services, String department) {
		// Counts the clients whose department entry equals the given one; calling equals on the
		// argument lets clients with no department pass without error.
		return services.getAllClients().stream().filter(client -> department.equals(client.get("department"))).count();
	}

	@Test
	void listsTheClientsAndUninstallsADepartmentsRows() {
		NamedParameterJdbcTemplate namedjdbc = new NamedParameterJdbcTemplate(dataSource);
		for (String clientkey : new String[] {"gone-1", "gone-2"}) {
			// on conflict do nothing keeps a rerun from failing if the rows are left from an
			// earlier run.
			namedjdbc.update("insert into security.ai_jira_client (clientkey, sharedsecret, baseurl, department)"
					+ " values (:clientkey, 'secret', 'https://localhost:8443', 'TEST_GONE') on conflict do nothing",
					new MapSqlParameterSource("clientkey", clientkey));
		}
		JiraServices services = new JiraServices(dataSource, "TEST_GONE", "trace");
		assertEquals(2, clientsOf(services, "TEST_GONE"));
		// Uninstall answers the number of rows deleted: 2 the first time, then 0 once the
		// department has none left.
		assertEquals(2, services.uninstallAIV("TEST_GONE", null));
		assertEquals(0, clientsOf(services, "TEST_GONE"));
		assertEquals(0, services.uninstallAIV("TEST_GONE", null));
	}

	@Test
	void schemaExistsOnlyForAnExistingSchema() {
		JiraServices services = new JiraServices(dataSource, "TEST", "trace");
		// security holds the tables the application uses, so it exists in any database this test
		// runs against.
		assertTrue(services.schemaExists("security"));
		assertFalse(services.schemaExists("no_such_schema"));
	}
}
