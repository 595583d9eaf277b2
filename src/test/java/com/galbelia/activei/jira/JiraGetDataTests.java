/*
 * Runs the Jira sync end to end against the database and an HTTP service on the test host. It
 * fetches pages with getAllJiraData, counts with getCountsJiraData, writes with insertData on a
 * full update or mergeData otherwise, then checks the resulting tables. Helpers fix the
 * constructor and call arguments, so each test states only the URL, table, child list and mode. A
 * recording proxy collects every Statement the connection hands out, so a test can assert that the
 * sync closed each one. All tests share one database, and each starts from a full update.
 */
package com.galbelia.activei.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbelia.core.aiv.GetBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The sync as a caller runs it, against PostgreSQL and the Jira stand-in (scripts/jira-stub.sh).
 */
@SpringBootTest
class JiraGetDataTests {

	static final String HOST = "localhost:8443";
	static final String TOKEN = "jira-api-token";
	/**
	 * JQL project=ALPHA, URL-encoded (%3D is the equals sign), with the changelog expanded so
	 * issue_changelog gets rows.
	 */
	static final String SEARCH = "/rest/api/3/search?jql=project%3DALPHA&expand=changelog";
	/**
	 * Each entry names a part of an issue's JSON and, after the hyphen, the table it fills; the
	 * assertions on issue_comment, issue_worklog and the others read those tables.
	 */
	static final List<String> CHILD = List.of("watches-issue_watchers", "comment-issue_comment", "worklog-issue_worklog",
			"timetracking-issue_time_tracking", "changelog-issue_changelog", "votes-issue_votes");

	@Autowired
	DataSource dataSource;

	/**
	 * Fixes the department TEST and trace id; the token varies so one test can see a rejected
	 * request, and fullUpdate picks full update or merge.
	 */
	JiraGetData jira(Connection connection, String token, boolean fullUpdate) throws Exception {
		return new JiraGetData(connection, HOST, "jira@example.com", token, fullUpdate, "TEST", "trace");
	}

	/**
	 * offset and limit are passed through as the paging window; the single-page test shows the
	 * answer is the page body, or null on a rejected token.
	 */
	String get(JiraGetData jira, String url, int offset, int limit) {
		return jira.getAllJiraData(url, offset, limit, "TEST", "trace");
	}

	/**
	 * Passes an empty JSONObject, an empty Properties and nulls for the arguments these tests
	 * never vary, and true for the later flag.
	 */
	List<String> insert(JiraGetData jira, String data, String table, List<String> child, boolean isObject) {
		return jira.insertData(data, table, child, null, new JSONObject(), new Properties(), isObject, null, true, "TEST", "trace");
	}

	/**
	 * Unlike insert, this always passes false for isObject and for the later flag, and returns
	 * whatever list mergeData gives; the merge test expects it empty for the issues page.
	 */
	List<String> merge(JiraGetData jira, String data, String table, List<String> child) {
		return jira.mergeData(data, table, child, null, new JSONObject(), new Properties(), false, null, false, "TEST", "trace");
	}

	/** The connection, keeping each statement that it makes in made. */
	Connection recording(Connection connection, List<Statement> made) {
		// Every Connection call goes through this handler, so the instanceof check catches results
		// of createStatement, prepareStatement and prepareCall alike, since PreparedStatement and
		// CallableStatement extend Statement.
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			try {
				Object result = method.invoke(connection, args);
				if (result instanceof Statement statement)
					made.add(statement);
				return result;
			} catch (InvocationTargetException e) {
				// Rethrowing the cause keeps the SQLException that the Connection method declares;
				// the proxy would otherwise wrap the InvocationTargetException in
				// UndeclaredThrowableException.
				throw e.getCause();
			}
		});
	}

	static void assertAllClosed(List<Statement> made) throws Exception {
		// An empty list would pass the loop trivially, so the test first requires that the sync
		// made at least one statement.
		assertFalse(made.isEmpty());
		for (Statement statement : made)
			assertTrue(statement.isClosed());
	}

	List<Map<String, Object>> rows(String query) {
		// Reads with no parameters through the shared DataSource; the tests call it after their
		// own connection's try block has ended.
		return new NamedParameterJdbcTemplate(dataSource).queryForList(query, new MapSqlParameterSource());
	}

	JiraGetData fullUpdateOfTheIssues(Connection connection) throws Exception {
		// Loads fields before issues; the schema test shows the issues table maps storyPoints from
		// the field named Story point estimate.
		JiraGetData jira = jira(connection, TOKEN, true);
		insert(jira, get(jira, "/rest/api/3/field", 0, 100), "fields", null, false);
		insert(jira, get(jira, SEARCH, 0, 50), "issues", CHILD, false);
		return jira;
	}

	@Test
	void fullUpdateRecreatesTheTablesAndFillsThemFromJira() throws Exception {
		List<Statement> made = new ArrayList<>();
		try (Connection connection = dataSource.getConnection()) {
			JiraGetData jira = fullUpdateOfTheIssues(recording(connection, made));
			// projects is 3 here, as the counts test also shows; with a page size of 2 the loop
			// asks for startAt 0 and then 2.
			int projects = jira.getCountsJiraData("/rest/api/3/project/search", "projects", "TEST", "trace");
			for (int startAt = 0; startAt < projects; startAt += 2) {
				// isObject is true for a project page, which is an object whose values array holds
				// the projects, as the single-page test reads it.
				insert(jira, get(jira, "/rest/api/3/project/search", startAt, 2), "projects", null, true);
			}
			insert(jira, get(jira, "/rest/agile/1.0/board/1/issue", 0, 50), "board_issues", null, false);
			insert(jira, get(jira, "/rest/api/3/dashboard", 0, 50), "dashboards", null, false);
			// Checked inside the try, before the connection closes, so each statement must have
			// been closed by the sync itself.
			assertAllClosed(made);
		}
		assertEquals(5, rows("select * from fields").size());
		// ALPHA-2 has no story points, so coalesce turns its NULL into none; Map.of rejects null
		// values.
		assertEquals(List.of(
				Map.of("id", "10001", "key", "ALPHA-1", "summary", "Set up the board", "status", "In Progress", "storypoints", "2.5",
						"updated", "2026-11-02T10:00:00.000+0000"),
				Map.of("id", "10002", "key", "ALPHA-2", "summary", "Write the release notes", "status", "To Do", "storypoints", "none",
						"updated", "2026-11-03T12:30:00.000+0000")),
				rows("select id, key, summary, status, coalesce(storypoints, 'none') as storypoints, updated from issues order by id"));
		// Only issue 10001 has rows here; customfieldid is the name after its customfield_ prefix,
		// so customfield_10016 gives 10016.
		assertEquals(List.of(Map.of("customfieldname", "customfield_10016", "customfieldid", "10016", "issueid", "10001", "value", "2.5"),
				Map.of("customfieldname", "customfield_10020", "customfieldid", "10020", "issueid", "10001", "value", "High")),
				rows("select * from custom_field_value order by customfieldname"));
		assertEquals(List.of(Map.of("id", "30001", "issueid", "10001", "author", "bob")), rows("select id, issueid, author from issue_comment"));
		assertEquals(List.of(Map.of("id", "40001", "issueid", "10001", "timespentseconds", 10800)),
				rows("select id, issueid, timespentseconds from issue_worklog"));
		assertEquals(List.of(Map.of("id", "20001", "issueid", "10001", "author", "ada")), rows("select id, issueid, author from issue_changelog"));
		assertEquals(List.of(Map.of("issueid", "10001", "originalestimateseconds", 28800)),
				rows("select issueid, originalestimateseconds from issue_time_tracking"));
		assertEquals(List.of(Map.of("issueid", "10001", "watchcount", 2)), rows("select issueid, watchcount from issue_watchers"));
		// votes is the one child row here from ALPHA-2; every other child table holds a single row
		// for 10001.
		assertEquals(List.of(Map.of("issueid", "10002", "votes", 1)), rows("select issueid, votes from issue_votes"));
		// Three distinct keys from two pages of two and one show that the paging loop neither lost
		// nor repeated a project.
		assertEquals(List.of(Map.of("key", "ALPHA"), Map.of("key", "BETA"), Map.of("key", "OPS")), rows("select key from projects order by key"));
		// boardid comes back as the number 1, the board in the request path.
		assertEquals(List.of(Map.of("boardid", 1, "key", "ALPHA-1"), Map.of("boardid", 1, "key", "ALPHA-2")),
				rows("select boardid, key from board_issues order by key"));
		assertEquals(List.of(Map.of("id", "10000"), Map.of("id", "10001")), rows("select id from dashboards order by id"));
	}

	@Test
	void fullUpdateDropsEveryTableThatIsThereWhenOneIsMissing() throws Exception {
		NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(dataSource);
		// Runs twice with the order swapped, so each of the two tables is once the dropped one and
		// once the one holding a stale row.
		for (List<String> tables : List.of(List.of("dashboards", "projects"), List.of("projects", "dashboards"))) {
			try (Connection connection = dataSource.getConnection()) {
				// A full-update construction alone, with no data written, sets up the tables this
				// pass then alters.
				jira(connection, TOKEN, true);
			}
			// Puts a stale row in one table, then drops the other, so the next full update finds
			// one table missing.
			template.update("insert into " + tables.get(1) + " (id) values (:id)", new MapSqlParameterSource("id", "stale"));
			template.getJdbcTemplate().execute("drop table " + tables.get(0));
			try (Connection connection = dataSource.getConnection()) {
				jira(connection, TOKEN, true);
			}
			// The stale row is gone, so the table that still existed was not kept with its old
			// rows.
			assertEquals(List.of(), rows("select id from " + tables.get(1)));
		}
	}

	@Test
	void fullUpdateWritesTheIssuesWhenNoSchemaDescribesTheCustomFieldTable() throws Exception {
		// Saves the shared static path so the finally block can restore it, since other tests in
		// the same JVM read it.
		String repository = GetBean.REPOSITORYLOCATION_PATH;
		Path schemas = Files.createDirectories(Files.createTempDirectory("repository").resolve("econfig/schemas"));
		try (Stream<Path> files = Files.list(Path.of(repository, "econfig/schemas"))) {
			// Copies every schema file except custom_field_value.json into a temporary repository,
			// so the sync runs with no schema for that table.
			for (Path file : files.filter(file -> !file.endsWith("custom_field_value.json")).toList())
				Files.copy(file, schemas.resolve(file.getFileName()));
		}
		// schemas is the temporary root plus econfig/schemas, so two getParent calls give the root
		// in the same layout as the real repository.
		GetBean.REPOSITORYLOCATION_PATH = schemas.getParent().getParent().toString();
		try (Connection connection = dataSource.getConnection()) {
			fullUpdateOfTheIssues(connection);
		} finally {
			GetBean.REPOSITORYLOCATION_PATH = repository;
		}
		assertEquals(List.of(Map.of("key", "ALPHA-1"), Map.of("key", "ALPHA-2")), rows("select key from issues order by key"));
	}

	@Test
	void mergeUpdatesTheRowsInPlaceAndKeepsTheNewerUpdated() throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			JiraGetData full = fullUpdateOfTheIssues(connection);
			// The changed page gives both issues new summaries, gives ALPHA-1 an older updated and
			// ALPHA-2 a newer one, and changes the comment body.
			String changed = get(full, SEARCH, 0, 50)
					.replace("Set up the board", "Set up the boards").replace("2026-11-02T10:00:00.000+0000", "2026-11-01T00:00:00.000+0000")
					.replace("Write the release notes", "Write the notes").replace("2026-11-03T12:30:00.000+0000", "2026-11-04T00:00:00.000+0000")
					.replace("The columns are in place.", "The columns are done.");
			List<Statement> made = new ArrayList<>();
			// fullUpdate is false, so this instance writes through mergeData onto the rows the
			// full update left.
			JiraGetData jira = jira(recording(connection, made), TOKEN, false);
			merge(jira, get(jira, "/rest/api/3/field", 0, 100), "fields", null);
			assertEquals(List.of(), merge(jira, changed, "issues", CHILD));
			assertAllClosed(made);
		}
		// Summaries take the merged value, but updated keeps the later of old and new: ALPHA-1
		// keeps its stored time because the merged one is older, and ALPHA-2 takes the newer one.
		assertEquals(List.of(Map.of("id", "10001", "summary", "Set up the boards", "storypoints", "2.5", "updated", "2026-11-02T10:00:00.000+0000"),
				Map.of("id", "10002", "summary", "Write the notes", "storypoints", "none", "updated", "2026-11-04T00:00:00.000+0000")),
				rows("select id, summary, coalesce(storypoints, 'none') as storypoints, updated from issues order by id"));
		assertEquals(List.of(Map.of("id", "30001", "body", "The columns are done.")), rows("select id, body from issue_comment"));
	}

	@Test
	void getAllJiraDataAnswersOnePageAndNullOnAWrongToken() throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			// Offset 2 with limit 2 over three projects leaves one, OPS, and isLast is true.
			JsonObject page = JsonParser.parseString(get(jira(connection, TOKEN, false), "/rest/api/3/project/search", 2, 2)).getAsJsonObject();
			assertEquals(1, page.getAsJsonArray("values").size());
			assertEquals("OPS", page.getAsJsonArray("values").get(0).getAsJsonObject().get("key").getAsString());
			assertTrue(page.get("isLast").getAsBoolean());
			// A rejected token gives null, not an exception.
			assertNull(get(jira(connection, "wrong-token", false), "/rest/api/3/project/search", 0, 2));
		}
	}

	@Test
	void getCountsJiraDataCountsByTotalOrByPagingAndFailsWithMinusOne() throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			JiraGetData jira = jira(connection, TOKEN, false);
			assertEquals(2, jira.getCountsJiraData(SEARCH, "issues", "TEST", "trace"));
			assertEquals(3, jira.getCountsJiraData("/rest/api/3/project/search", "projects", "TEST", "trace"));
			// A path the service does not know gives -1, which callers can tell apart from a count
			// of zero.
			assertEquals(-1, jira.getCountsJiraData("/rest/api/3/no-such-resource", "projects", "TEST", "trace"));
		}
	}

	@Test
	void schemaQueriesFollowThePrimaryCompositeAndNullableColumns() throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			SchemaJira schema = new SchemaJira(connection);
			// id is the primary key, and a nullable column such as storyPoints is DEFAULT NULL.
			assertTrue(schema.createQueries.get("issues").contains("  id VARCHAR(255) PRIMARY KEY,\n"));
			assertTrue(schema.createQueries.get("issues").contains("  storyPoints VARCHAR(255) DEFAULT NULL,\n"));
			assertEquals("Story point estimate::fields", schema.getTableFields().get("issues").get("storyPoints"));
			// ON CONFLICT (id) makes the merge an upsert that overwrites key and the other
			// columns.
			assertTrue(schema.getMergeQueries().get("issues").contains(") ON CONFLICT (id) DO UPDATE SET key = EXCLUDED.key, "));
			// updated is the exception: the CASE keeps the later value, the rule the merge test
			// checks.
			assertTrue(schema.getMergeQueries().get("issues").endsWith(
					"updated = CASE WHEN issues.updated < EXCLUDED.updated THEN EXCLUDED.updated ELSE issues.updated END;"));
			// board_issues has a composite key, so the constraint is appended at the end and the
			// conflict target lists both columns.
			assertTrue(schema.createQueries.get("board_issues").endsWith(",PRIMARY KEY (boardId,id));"));
			assertTrue(schema.getMergeQueries().get("board_issues").contains(" ON CONFLICT (boardId,id) DO UPDATE SET key = EXCLUDED.key, "));
			// custom_field_value has no merge query, only a plain insert with one placeholder per
			// column.
			assertFalse(schema.getMergeQueries().containsKey("custom_field_value"));
			assertEquals("INSERT INTO custom_field_value(customfieldName,customfieldId,issueid,value) Values(?,?,?,? );",
					schema.getInsertQueries().get("custom_field_value"));
		}
	}
}
