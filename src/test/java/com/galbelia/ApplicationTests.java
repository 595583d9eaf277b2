/*
 * Starts the full Spring context against the configured database and checks that the security
 * schema holds the three tables the code queries.
 */
package com.galbelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ApplicationTests {

	@Autowired
	DataSource dataSource;

	@Test
	void startsAgainstPostgresWithTheSecurityTables() {
		List<String> tables = new JdbcTemplate(dataSource).queryForList(
				"select table_name from information_schema.tables where table_schema = 'security' order by table_name", String.class);
		// The query orders by name, so the list must match alphabetically; any extra table in the
		// schema fails the test.
		assertEquals(List.of("ai_jira_client", "user_roles", "users"), tables);
	}
}
