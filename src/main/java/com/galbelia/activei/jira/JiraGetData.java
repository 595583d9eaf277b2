/*
 * Pulls JSON from a Jira host over HTTPS with Basic authentication and writes it row by row into
 * database tables through batched prepared statements. getCountsJiraData sizes a result and
 * getAllJiraData fetches one page of it; the body then goes to insertData on a full update or to
 * mergeData otherwise, which parse it, pick the array that holds the rows, bind one parameter per
 * configured column and commit the batch. For issue search results the private overloads call
 * insertChildData, which turns watchers, votes, comments, worklogs, time tracking and changelogs
 * into further fetches and writes through the same methods. Every call shares one connection, on
 * which the writers turn autocommit off, and the customFields list, which only a "fields" load
 * fills and which "Name::path" column mappings read, so that load has to run first. Writers return
 * the ids of the rows they saw for follow-up requests, an empty list when nothing applies, or null
 * on failure.
 */
package com.galbelia.activei.jira;

import com.galbelia.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads Jira REST data with basic authentication and writes it into the tables described by
 * SchemaJira. It uses insert queries on a full update and merge queries otherwise. One instance
 * shares a single JDBC connection and the customFields list across all calls.
 */
public class JiraGetData {

	/**
	 * Shared by every query here. insertData and mergeData switch autocommit off on it and nothing
	 * in this class switches it back, so statements stay in a transaction until one of the
	 * explicit commits.
	 */
	private final Connection connection;
	private final String baseUrl;
	private final String auth;
	/**
	 * Base64 of the UTF-8 bytes of "username:password", sent as "Basic <value>" on every request.
	 */
	private final String base64Auth;
	/**
	 * Page size used both as maxResults and as the step of every paging loop; a count of 250 gives
	 * pages at startAt 0, 100 and 200.
	 */
	private static final int Batch = 100;
	/**
	 * Source of createQueries, iterated by dropTable and createTable, and of the three maps below.
	 */
	private SchemaJira schemaJira;
	/**
	 * Keyed by table name. A table missing from insertQueries reaches prepareStatement with a null
	 * query; mergeData checks mergeQueries first and returns an empty list instead.
	 */
	private Map<String, String> insertQueries;
	private Map<String, String> mergeQueries;
	/**
	 * Maps each table name to its columns in order. A null value means the column is read from the
	 * JSON key of the same name; a non-null value is a comma path, optionally prefixed "Name::".
	 * Parameter i is bound from the i-th column, so this order is the placeholder order of the
	 * query.
	 */
	private Map<String, LinkedHashMap<String, String>> tableFields;
	/**
	 * Replaced whole each time a "fields" table is loaded, with one map per field carrying at
	 * least "name" and "id". Until then it is empty.
	 */
	List<Map<String, Object>> customFields = new ArrayList<>();

	/**
	 *  Constructor to set up the connection,
	 *  the base64 encoded basic auth and the
	 *  schema queries
	 * 
	 *  
	 *  @param connection
	 *  @param host
	 *  @param username
	 *  @param password
	 *  @param fullUpdate
	 *  @throws SQLException
	 *  @throws IOException
	 */
	public JiraGetData(Connection connection, String host, String username, String password, boolean fullUpdate, String deptCode, String traceid)
			throws SQLException, IOException {

		this.connection = connection;
		this.baseUrl = "https://" + host;
		this.auth = username + ":" + password;
		// Only the encoded form is used afterwards; auth is kept as a field as well.
		this.base64Auth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
		this.schemaJira = new SchemaJira(this.connection);
		// On a full update each table is dropped and then recreated before the query maps are
		// read, so writes land in empty tables. A failed drop is only logged, so a first run
		// against a database without the tables still reaches the create step.
		if (fullUpdate) {
			dropTable(deptCode, traceid);
			createTable(deptCode, traceid);
		}
		this.insertQueries = schemaJira.getInsertQueries();
		this.tableFields = schemaJira.getTableFields();
		this.mergeQueries = schemaJira.getMergeQueries();

	}

	/**
	 *  This method is used for dropping the exising tables
	 *   
	 * @throws SQLException
	 * @param deptCode 
	 * @param traceid 
	 */
	private void dropTable(String deptCode, String traceid) throws SQLException {
		String tableName = null;
		// A failing drop is only logged, and the loop goes on with the next table.
		try (Statement statement = connection.createStatement();) {

			// Walks the same createQueries map as createTable, so each table created there is one
			// that was dropped here first. Its keys serve as table names.
			for (Map.Entry<String, String> entry : schemaJira.createQueries.entrySet()) {
				tableName = entry.getKey();
				try {
					// The table name is joined into the SQL text, not bound. A table that does not
					// exist yet makes this throw, and the inner catch keeps the loop going.
					statement.execute("Drop table " + tableName);
					AuditLoggerUtil.log(7, 1, JiraGetData.class,
							"Table " + "\"" + tableName + "\"" + " Dropped successfully " + "\n", traceid, deptCode, null);
				} catch (Exception e) {
					AuditLoggerUtil.log(7, 2, JiraGetData.class, "An error occurred while dropping tables: " + e.getMessage(),
							traceid, deptCode, e);
				}
			}
		}
	}

	/**
	 *  This method is used for creating the  new  tables in a database to enable automatically data insertion  in pre defined tables
	 *   
	 * @throws SQLException
	 * @param traceid 
	 * @param deptCode 
	 */
	private void createTable(String deptCode, String traceid) throws SQLException {

		// Declared outside the try so the catch can name the table whose create failed.
		String tableName = null;
		try (Statement statement = connection.createStatement();) {

			// One try surrounds the whole loop, so the first failing create is logged and the
			// remaining tables are not created. The SQLException in the signature is never thrown
			// out of this method; failures end in the log.
			for (Map.Entry<String, String> entry : schemaJira.createQueries.entrySet()) {
				tableName = entry.getKey();
				statement.execute(entry.getValue());
				AuditLoggerUtil.log(7, 1, JiraGetData.class,
						"Table " + "\"" + tableName + "\"" + " created successfully " + "\n", traceid, deptCode, null);
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class,
					"Error creating table " + "\"" + tableName + "\": " + e.getMessage(), traceid, deptCode, e);
		}
	}

	/**
	 *  This method is used for getting one page of jira data from the url and returns the response body
	 * @param deptCode 
	 * @param traceid 
	 */
	public String getAllJiraData(String url, int offset, int limit, String deptCode, String traceid) {

		try {
			// Builds the page URL. A url already containing baseUrl is used as is, otherwise
			// baseUrl is prepended, and the paging parameters start with "?" or "&" depending on
			// whether the url already has a query. Example: url "/x?y=1", offset 200, limit 100
			// gives baseUrl + "/x?y=1&startAt=200&maxResults=100".
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create((url.contains(baseUrl) ? url : (baseUrl + url)) + (!url.contains("?")
							? "?startAt=" + offset + "&maxResults=" + limit
							: "&startAt=" + offset + "&maxResults=" + limit)))
					.setHeader("Authorization", "Basic " + base64Auth).setHeader("Content-Type", "application/json")
					.build();

			// A new HttpClient is made per call, and send blocks until the whole body is read as a
			// String.
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			// Only 200 counts as success; any other status, including other 2xx codes, becomes an
			// exception carrying the url, status and body, which the catch logs.
			if (response.statusCode() != 200) {

				throw new Exception("Failed to fetch Jira projects: " + url + " " + response.statusCode() + " "
						+ response.body());

			}

			return response.body();
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);

		}

		// Reached only after a failure. Callers such as insertChildData pass the result on to
		// insertData or mergeData without checking it.
		return null;
	}

	/**
	 * This method used for getting jira data counts from request url
	 * 
	 * @param deptCode 
	 * @param traceid 
	 */

	public int getCountsJiraData(String url, String tableName, String deptCode, String traceid) {

		try {
			HttpRequest request = null;
			// The STATUS table is probed with maxResults=1 and every other table with
			// maxResults=0. The answer is read from the response body below, not from the returned
			// records.
			if (tableName.equalsIgnoreCase("STATUS")) {
				request = HttpRequest.newBuilder()
						.uri(URI.create((url.contains(baseUrl) ? url : (baseUrl + url))
								+ (!url.contains("?") ? "?maxResults=1" : "&maxResults=1")))
						.setHeader("Authorization", "Basic " + base64Auth)
						.setHeader("Content-Type", "application/json").build();
			} else {
				request = HttpRequest.newBuilder()
						.uri(URI.create((url.contains(baseUrl) ? url : (baseUrl + url))
								+ (!url.contains("?") ? "?maxResults=0" : "&maxResults=0")))
						.setHeader("Authorization", "Basic " + base64Auth)
						.setHeader("Content-Type", "application/json").build();
			}

			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() != 200) {

				throw new Exception("Failed to fetch Jira projects: " + url + " " + response.statusCode() + " "
						+ response.body());

			}

			// The count comes from the shape of the body, tested in this order: an isLast list
			// without total, then total, maxResults, watchCount, votes, then an array. The first
			// match wins, so {"maxResults":0,"total":12} gives 12.
			JsonElement e = JsonParser.parseString(response.body());

			// A paged "values" list that reports isLast but no total is counted by walking the
			// pages and summing their sizes. Example: a first page of 1 value with isLast false
			// leads to a request at startAt=1&maxResults=100; if that returns 40 values with
			// isLast true, the count is 41.
			if (e.isJsonObject() && e.getAsJsonObject().has("isLast")
					&& !e.getAsJsonObject().has("total")) {

				int i = e.getAsJsonObject().get("values").getAsJsonArray().size();

				// Stops only when a page says isLast is true, and every page must carry both
				// "values" and "isLast"; a page missing either throws and the method returns -1.
				while (!e.getAsJsonObject().get("isLast").getAsBoolean()) {

					request = HttpRequest.newBuilder()
							.uri(URI.create((url.contains(baseUrl) ? url : (baseUrl + url)) + (!url.contains("?")
									? "?startAt=" + i + "&maxResults=" + Batch
									: "&startAt=" + i + "&maxResults=" + Batch)))
							.setHeader("Authorization", "Basic " + base64Auth)
							.setHeader("Content-Type", "application/json").build();

					response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

					if (response.statusCode() != 200) {

						throw new Exception("Failed to fetch Jira projects: " + url + " "
								+ response.statusCode() + " " + response.body());

					}

					e = JsonParser.parseString(response.body());

					i = i + e.getAsJsonObject().get("values").getAsJsonArray().size();

				}

				return i;

			} else if (e.isJsonObject() && e.getAsJsonObject().has("total")) {

				// Parses the element's JSON text, so a numeric total such as 12 works, while a
				// quoted "12" fails parseInt and the method returns -1.
				return Integer.parseInt(e.getAsJsonObject().get("total").toString());

			} else if (e.isJsonObject() && e.getAsJsonObject().has("maxResults")) {

				return Integer.parseInt(e.getAsJsonObject().get("maxResults").toString());

			} else if (e.isJsonObject() && e.getAsJsonObject().has("watchCount")) {

				return Integer.parseInt(e.getAsJsonObject().get("watchCount").toString());

			} else if (e.isJsonObject() && e.getAsJsonObject().has("votes")) {

				return Integer.parseInt(e.getAsJsonObject().get("votes").toString());

			} else if (e.isJsonArray() || tableName.equalsIgnoreCase("USERS_GROUPS_DETAILED")) {

				// Any top-level array counts as 1, as does USERS_GROUPS_DETAILED when none of the
				// keys above matched. Callers stepping by Batch then fetch a single page for it.
				return 1;

			} else {
				// Any other object counts as 0, so loops of the form y < counts make no request.
				return 0;
			}
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
			// Signals failure. Callers test counts > 0, so -1 is handled like an empty result.
			return -1;
		}

	}

	/**
	 *  This method used for merging the new data into the database
	 *  @param data 
	 *  @param tableName
	 *  @param child 
	 *  @param parent
	 *  @param relations
	 *  @param p
	 *  @param isObject
	 *  @param issueid
	 *  @param fullUpdate
	 *  @param traceid 
	 *  @param deptCode 
	 *  
	 */

	public List<String> mergeData(String data, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, boolean isObject, String issueid, boolean fullUpdate, String deptCode,
			String traceid) {

		JsonElement jData = null;
		try {
			jData = JsonParser.parseString(data);
			// The "fields" response is kept in customFields as a list of maps. Later "Name::path"
			// mappings look up custom field ids there, so it has to be processed before tables
			// that use them.
			if (tableName.equalsIgnoreCase("fields"))
				customFields = new ObjectMapper().readValue(data, List.class);
			// Filled only when parent is non-null, with one id per row; insertChildData uses the
			// ids to build follow-up URLs.
			List<String> params = new ArrayList<>();
			// A table with no merge query is skipped with an empty list, after customFields has
			// already been refreshed above.
			if (!mergeQueries.containsKey(tableName)) {

				return params;
			}

			// A top-level array is one row per element. Here every column is read by the JSON key
			// equal to the column name; path mappings in tableFields are not applied on this
			// branch.
			if (jData.isJsonArray()) {
				System.out.println("Yes");
				// With autocommit off, the whole array is written in one transaction; the catch
				// rolls it back and returns null, not a partial id list.
				try (PreparedStatement statement = connection.prepareStatement(mergeQueries.get(tableName))) {
					connection.setAutoCommit(false);

					LinkedHashMap<String, String> columnSet = tableFields.get(tableName);

					List<String> columns = new ArrayList<>();
					for (Map.Entry<String, String> entry : columnSet.entrySet()) {
						columns.add(entry.getKey());
						
					}

					if (jData != null) {

						for (JsonElement element : jData.getAsJsonArray()) {

							// Each element must be a JSON object; any other element throws and the
							// whole array is rolled back.
							JsonObject obj = element.getAsJsonObject();

							if (parent != null)
								params.addAll(getParams(obj, parent));

							for (int i = 1; i <= columns.size(); i++) {

								String columnName = columns.get(i - 1);
								JsonElement col = obj.get(columnName);

								// Binding goes through setPreparedStatementParameter, which
								// reports its own errors to the log and does not throw here.
								setPreparedStatementParameter(statement, col, i);
							}

							statement.addBatch();

						}
						// One executeBatch and one commit for the whole array, so the rows of a
						// call are committed together.
						statement.executeBatch();
						connection.commit();

					}

				} catch (Exception e) {
					try {

						connection.rollback();

					} catch (SQLException ex) {
						AuditLoggerUtil.log(7, 2, JiraGetData.class, ex.getMessage(), traceid, deptCode, ex);
					}
					AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
					return null;
				}

			}

			else {

				// An object is written only when it reports a positive total, watchCount or votes,
				// or when the caller forces it with isObject. Example: {"total":0,"comments":[]}
				// with isObject false writes nothing and returns an empty list; timetracking is
				// passed with isObject true because it carries none of these counters.
				if ((jData.isJsonObject()) && (((jData.getAsJsonObject().has("total"))
						&& (Integer.parseInt(jData.getAsJsonObject().get("total").toString()) > 0))
						|| ((jData.getAsJsonObject().has("watchCount"))
								&& (Integer.parseInt(jData.getAsJsonObject().get("watchCount").toString()) > 0))
						|| ((jData.getAsJsonObject().has("votes"))
								&& (Integer.parseInt(jData.getAsJsonObject().get("votes").toString()) > 0))
						|| (isObject))) {
					System.out.println("Yes Yes");
					// The overload returns null on failure; addAll(null) then throws
					// NullPointerException, which the outer catch logs with the table name before
					// returning null.
					params.addAll(mergeData(jData.getAsJsonObject(), tableName, child, parent, relations, p, issueid,
							fullUpdate, deptCode, traceid));

				}

			}

			return params;
		} catch (Exception e) {
			// A null result means failure, while an empty list means nothing was written or no
			// parent was requested; callers tell them apart with a null check.
			AuditLoggerUtil.log(7, 2, JiraGetData.class, tableName + " " + e.getMessage(), traceid, deptCode, e);
			return null;
		}

	}

	/**
	 *  This method used for PreparedStatement for given data
	 *  @param statement 
	 *  @param col
	 *  @param index
	 *  
	 */
	private void setPreparedStatementParameter(PreparedStatement statement, JsonElement col, int index) {

		try {

			// A missing key and JSON null both bind as SQL NULL. A binding error is logged and not
			// reported to the caller.
			if (col == null || col.isJsonNull()) {
				// Types.NULL is passed as the SQL type for every null value, whatever the column
				// type.
				statement.setNull(index, Types.NULL);
			} else if (col.isJsonPrimitive()) {
				JsonPrimitive primitive = col.getAsJsonPrimitive();
				if (primitive.isString()) {
					statement.setString(index, primitive.getAsString());
				} else if (primitive.isNumber()) {
					// setObject keeps the parsed Number, so decimals and values beyond int range
					// are not narrowed.
					statement.setObject(index, primitive.getAsNumber());
				} else if (primitive.isBoolean()) {
					// A Gson primitive is always a string, number or boolean, so one of these
					// three branches binds it.
					statement.setBoolean(index, primitive.getAsBoolean());
				}
			} else if (!col.isJsonObject() && !col.isJsonArray()) {
				statement.setNull(index, Types.NULL);
			} else {
				// Objects and arrays are stored as their compact JSON text in a single column.
				statement.setString(index, col.toString());
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), null, null, e);
		}

	}

	/**
	 *  This method used for merging the rows of a json object
	 *  into the given table and its child tables
	 * 
	 *  
	 *  @param jData
	 *  @param tableName
	 *  @param child
	 *  @param parent
	 *  @param relations
	 *  @param p
	 *  @param issueid
	 *  @param fullUpdate
	 *  @param traceid 
	 *  @param deptCode 
	 */
	private List<String> mergeData(JsonObject jData, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, String issueid, boolean fullUpdate, String deptCode, String traceid) {

		// Handles one response object: picks the array that holds the rows, or treats the object
		// itself as a single row, binds each row and commits. Failures are logged, rolled back and
		// returned as null.
		try (PreparedStatement statement = connection.prepareStatement(mergeQueries.get(tableName))) {
			List<String> params = new ArrayList<>();
			// Every addBatch up to the commit at the end forms one transaction. insertChildData
			// calls made inside the loop write and commit on the same connection, so a later
			// rollback here does not undo the child rows they already wrote.
			connection.setAutoCommit(false);
			
			LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
			
			List<String> columns = new ArrayList<>();
			for (Map.Entry<String, String> entry : columnSet.entrySet()) {
				columns.add(entry.getKey());
			
			}

			if (jData != null) {

				// The rows array is taken from the first key found in this fixed order: system,
				// values, dashboards, issues, comments, worklogs, histories. An object holding
				// both "values" and "issues" therefore uses "values".
				JsonArray values = new JsonArray();
				if (jData.has("system"))
					values = jData.getAsJsonArray("system");
				else if (jData.has("values"))
					values = jData.getAsJsonArray("values");
				else if (jData.has("dashboards"))
					values = jData.getAsJsonArray("dashboards");
				else if (jData.has("issues") && jData.has("boardId")) {
					// Board issue lists get boardId copied into each issue object so that a
					// boardId column can bind it; getAsInt requires boardId to be numeric. The
					// parsed objects are modified in place.
					values = jData.getAsJsonArray("issues");
					values.forEach(issue -> {
						JsonObject issueObject = issue.getAsJsonObject();
						issueObject.addProperty("boardId", jData.get("boardId").getAsInt());
					});
				} else if (jData.has("issues") && !jData.has("boardId")) {
					// Only this plain issue search branch fills child tables below; a board issue
					// list does not.
					values = jData.getAsJsonArray("issues");
				} else if (jData.has("comments"))
					values = jData.getAsJsonArray("comments");
				else if (jData.has("worklogs"))
					values = jData.getAsJsonArray("worklogs");
				else if (jData.has("histories"))
					values = jData.getAsJsonArray("histories");
				else {
					// With no known array key, the object itself becomes one row, but only if some
					// column name is a top-level key; path-mapped columns do not count. Otherwise
					// null is returned, which the public mergeData turns into a logged failure.
					if (columns.stream().anyMatch(column -> jData.has(column))) {
						JsonObject obj = jData;
						// A time tracking object has no issue id of its own, so the caller's
						// issueid is added under "issueid" for the column of that name to read.
						// The name check ignores case.
						if (tableName.equalsIgnoreCase("issue_time_tracking"))
							obj.add("issueid", new JsonPrimitive(issueid));

						if (parent != null)
							params.addAll(getParams(obj, parent));

						for (int i = 1; i <= columns.size(); i++) {
							JsonElement col = null;

							// A non-null mapping value is a path into the JSON rather than a plain
							// key. "a,b,c" walks obj.a.b and reads c. "Name::a,b" walks a.b and
							// then reads the id of the customFields entry whose name equals Name;
							// for example, "Points::fields" with an entry {name: "Points", id:
							// "customfield_1"} reads fields.customfield_1.
							if (columnSet.get(columns.get(i - 1)) != null) {
								String ifcustom[] = columnSet.get(columns.get(i - 1)).split("::");
								List<String> location = ifcustom.length > 1
										? new ArrayList<>(Arrays.asList(ifcustom[1].split(",")))
										: new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
								// findFirst().get() throws when no customFields entry has that
								// name, including when "fields" has not been processed yet on this
								// instance. The whole call then rolls back and returns null.
								Object customFieldId = ifcustom.length > 1 ? customFields.stream()
										.filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()
										.get("id") : null;
								if (customFieldId != null)
									location.add(customFieldId.toString());
								JsonObject temp = new JsonObject();

								// Walks the path: segment 0 from obj, middle segments from temp,
								// and the last segment is read as the value. Example:
								// "status,name" reads obj.status.name. A one-segment mapping is
								// read from the empty temp object, so it binds NULL unless it is
								// "paramvalue".
								for (int j = 0; j < location.size(); j++) {
									if (j == (location.size() - 1)) {

										col = temp != null ? temp.get(location.get(j)) : null;
										// A last segment containing "paramvalue" always binds the
										// caller's issueid, whatever the JSON holds. A mapping of
										// just "paramvalue" is the usual case.
										if (location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
										}
									} else if (j != 0)
										temp = !temp.get(location.get(j)).isJsonNull()
												? temp.get(location.get(j)).getAsJsonObject()
												: null;
									else
										temp = obj.getAsJsonObject(location.get(j));
								}

							} else
								col = obj.get(columns.get(i - 1));

							// Same binding rules as setPreparedStatementParameter, but inline, so
							// errors here fail the whole call and roll it back.
							if (col instanceof JsonPrimitive) {
								JsonPrimitive primitive = (JsonPrimitive) col;
								if (primitive.isString()) {
									statement.setString(i, primitive.getAsString());
								} else if (primitive.isNumber()) {
									statement.setObject(i, primitive.getAsNumber());
								} else if (primitive.isBoolean()) {
									statement.setBoolean(i, primitive.getAsBoolean());
								} else {
									statement.setString(i, primitive.toString());
								}
							} else if (col instanceof JsonObject) {
								statement.setString(i, col.toString());
							} else if (col instanceof JsonArray) {
								statement.setString(i, col.toString());
							} else if (col instanceof JsonNull) {
								statement.setNull(i, Types.NULL);
							} else {
								statement.setNull(i, Types.NULL);
							}
						}

						// The single-object row goes into the batch; values is still the empty
						// array, so the loop below adds nothing and executeBatch writes just this
						// row.
						statement.addBatch();

					} else
						return null;
				}

				for (JsonElement element : values) {

					// Non-object elements become empty objects and still yield a row, with NULL in
					// every column except "paramvalue" ones.
					JsonObject obj = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
					// For comment lists, the issueid that insertChildData put on the comment
					// container is copied onto each comment so it can be bound as a column.
					if (jData.has("comments"))
						obj.add("issueid", jData.get("issueid"));

					if (parent != null)
						params.addAll(getParams(obj, parent));

					// For each issue of a plain search, child tables are filled from its changelog
					// (flag true) and its fields (flag false), with the issue id as issueid,
					// before the issue's own row is bound.
					if (jData.has("issues") && !jData.has("boardId")) {
						if (obj.has("transitions"))
							obj.getAsJsonArray("transitions");

						if (obj.has("changelog")) {
							JsonObject fields = obj.getAsJsonObject("changelog");
							if (child != null && child.size() > 0) {
								insertChildData(child, fields, relations, p, true, obj.get("id").getAsString(),
										fullUpdate, deptCode, traceid);
							}

						}

						if (obj.has("fields")) {
							JsonObject fields = obj.getAsJsonObject("fields");

							if (child != null && child.size() > 0) {

								insertChildData(child, fields, relations, p, false, obj.get("id").getAsString(),
										fullUpdate, deptCode, traceid);

							}
						}
					}

					for (int i = 1; i <= columns.size(); i++) {
						JsonElement col = null;

						// Path resolution as in the single-object branch above, except for the
						// first segment, handled below.
						if (columnSet.get(columns.get(i - 1)) != null) {
							String ifcustom[] = columnSet.get(columns.get(i - 1)).split("::");
							List<String> location = ifcustom.length > 1
									? new ArrayList<>(Arrays.asList(ifcustom[1].split(",")))
									: new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							Object customFieldId = ifcustom.length > 1 ? customFields.stream()
									.filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get().get("id")
									: null;
							if (customFieldId != null)
								location.add(customFieldId.toString());
							JsonObject temp = new JsonObject();

							for (int j = 0; j < location.size(); j++) {
								if (j == (location.size() - 1)) {
									col = temp != null ? temp.get(location.get(j)) : null;
									if (location.get(j).contains("paramvalue")) {
										col = new JsonPrimitive(issueid);
									}
								} else if (j != 0)
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								else {
									// The first segment may be missing, giving a NULL value when
									// the next segment is the last, or an array, in which case
									// only its first element is followed. Example:
									// "components,name" over [{name:"A"},{name:"B"}] binds "A". An
									// empty array makes get(0) throw and the whole call rolls
									// back.
									if (obj.get(location.get(j)) != null) {
										if (obj.get(location.get(j)).isJsonArray())
											temp = (JsonObject) obj.getAsJsonArray(location.get(j)).get(0);
										else
											temp = obj.getAsJsonObject(location.get(j));
									} else
										temp = null;
								}
							}

						} else
							col = obj.get(columns.get(i - 1));

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}

					statement.addBatch();
				}
				// All rows of this response go out in one batch and one commit.
				statement.executeBatch();
				connection.commit();
			}
			return params;

		} catch (Exception e) {
			// Logged first and then rolled back; a failed rollback is logged separately, and null
			// is returned either way.
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
			try {

				connection.rollback();

			} catch (SQLException ex) {
				AuditLoggerUtil.log(7, 2, JiraGetData.class, ex.getMessage(), traceid, deptCode, ex);
			}
			return null;
		}
	}

	/**
	 *  This method used for inserting the given json data
	 *  into the given table
	 * 
	 *  
	 *  @param data
	 *  @param tableName
	 *  @param child
	 *  @param parent
	 *  @param relations
	 *  @param p
	 *  @param isObject
	 *  @param issueid
	 *  @param fullUpdate
	 *  @param deptCode 
	 *  @param traceid 
	 */
	public List<String> insertData(String data, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, boolean isObject, String issueid, boolean fullUpdate, String deptCode,
			String traceid) {

		JsonElement jData = null;
		try {
			// Mirrors mergeData but uses insertQueries and has no check for a missing query, so a
			// table without one fails at prepareStatement and returns null.
			jData = JsonParser.parseString(data);
			if (tableName.equalsIgnoreCase("fields"))
				customFields = new ObjectMapper().readValue(data, List.class);
			List<String> params = new ArrayList<>();

			if (jData.isJsonArray()) {

				// Array branch: one row per element, each column read by the key of the same name
				// with inline binding, committed once, and rolled back with null on any error.
				try (PreparedStatement statement = connection.prepareStatement(insertQueries.get(tableName))) {
					connection.setAutoCommit(false);
					
					LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
					
					List<String> columns = new ArrayList<>();
					for (Map.Entry<String, String> entry : columnSet.entrySet()) {
						columns.add(entry.getKey());
						
					}

					if (jData != null) {

						for (JsonElement element : jData.getAsJsonArray()) {

							// Each element must be a JSON object, as in mergeData.
							JsonObject obj = element.getAsJsonObject();

							if (parent != null)
								params.addAll(getParams(obj, parent));

							for (int i = 1; i <= columns.size(); i++) {
								JsonElement col = obj.get(columns.get(i - 1));

								if (col instanceof JsonPrimitive) {
									JsonPrimitive primitive = (JsonPrimitive) col;
									if (primitive.isString()) {
										statement.setString(i, primitive.getAsString());
									} else if (primitive.isNumber()) {
										statement.setObject(i, primitive.getAsNumber());
									} else if (primitive.isBoolean()) {
										statement.setBoolean(i, primitive.getAsBoolean());
									} else {
										statement.setString(i, primitive.toString());
									}
								} else if (col instanceof JsonObject) {
									statement.setString(i, col.toString());
								} else if (col instanceof JsonArray) {
									statement.setString(i, col.toString());
								} else if (col instanceof JsonNull) {
									statement.setNull(i, Types.NULL);
								} else {
									statement.setNull(i, Types.NULL);
								}
							}

							statement.addBatch();

						}
						// The whole array is committed together.
						statement.executeBatch();
						connection.commit();

					}

				} catch (Exception e) {
					try {

						connection.rollback();

					} catch (SQLException ex) {
						AuditLoggerUtil.log(7, 2, JiraGetData.class, ex.getMessage(), traceid, deptCode, ex);
					}
					AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
					return null;
				}

			} else {

				// Same gating as mergeData: a positive total, watchCount or votes, or isObject
				// from the caller.
				if ((jData.isJsonObject()) && (((jData.getAsJsonObject().has("total"))
						&& (Integer.parseInt(jData.getAsJsonObject().get("total").toString()) > 0))
						|| ((jData.getAsJsonObject().has("watchCount"))
								&& (Integer.parseInt(jData.getAsJsonObject().get("watchCount").toString()) > 0))
						|| ((jData.getAsJsonObject().has("votes"))
								&& (Integer.parseInt(jData.getAsJsonObject().get("votes").toString()) > 0))
						|| (isObject))) {
					// A null from the overload makes addAll throw, so the outer catch logs the
					// table name and returns null.
					params.addAll(insertData(jData.getAsJsonObject(), tableName, child, parent, relations, p, issueid,
							fullUpdate, deptCode, traceid));

				}

			}

			return params;
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, tableName + " " + e.getMessage(), traceid, deptCode, e);
			return null;
		}

	}

	/**
	 *  This method used for  inserting the data into the table.
	 *  
	 *  @param jData
	 *  @param tableName
	 *  @param child
	 *  @param parent
	 *  @param relations
	 *  @param p
	 *  @param issueid
	 *  @param fullUpdate
	 *  @param traceid 
	 *  @param deptCode 
	 */
	private List<String> insertData(JsonObject jData, String tableName, List<String> child, String parent,
			JSONObject relations, Properties p, String issueid, boolean fullUpdate, String deptCode, String traceid) {
		// Same row selection and binding as the private mergeData, plus one extra step for plain
		// issue searches: custom field values are written to custom_field_value.
		try (PreparedStatement statement = connection.prepareStatement(insertQueries.get(tableName))) {
			List<String> params = new ArrayList<>();

			connection.setAutoCommit(false);

			LinkedHashMap<String, String> columnSet = tableFields.get(tableName);
			List<String> columns = new ArrayList<>();
			for (Map.Entry<String, String> entry : columnSet.entrySet()) {
				columns.add(entry.getKey());
				
			}

			if (jData != null) {

				// Same key order as in the merge overload: system, values, dashboards, issues,
				// comments, worklogs, histories.
				JsonArray values = new JsonArray();
				if (jData.has("system"))
					values = jData.getAsJsonArray("system");
				else if (jData.has("values"))
					values = jData.getAsJsonArray("values");
				else if (jData.has("dashboards"))
					values = jData.getAsJsonArray("dashboards");
				else if (jData.has("issues") && jData.has("boardId")) {
					values = jData.getAsJsonArray("issues");
					values.forEach(issue -> {
						JsonObject issueObject = issue.getAsJsonObject();
						issueObject.addProperty("boardId", jData.get("boardId").getAsInt());
					});
				} else if (jData.has("issues") && !jData.has("boardId")) {
					values = jData.getAsJsonArray("issues");
				} else if (jData.has("comments"))
					values = jData.getAsJsonArray("comments");
				else if (jData.has("worklogs"))
					values = jData.getAsJsonArray("worklogs");
				else if (jData.has("histories"))
					values = jData.getAsJsonArray("histories");
				else {
					// With no known array key, the object itself becomes one row if some column
					// name is a top-level key; otherwise null is returned.
					if (columns.stream().anyMatch(column -> jData.has(column))) {
						JsonObject obj = jData;
						if (tableName.equalsIgnoreCase("issue_time_tracking"))
							obj.add("issueid", new JsonPrimitive(issueid));

						if (parent != null)
							params.addAll(getParams(obj, parent));

						for (int i = 1; i <= columns.size(); i++) {
							JsonElement col = null;

							if (columnSet.get(columns.get(i - 1)) != null) {
								String ifcustom[] = columnSet.get(columns.get(i - 1)).split("::");
								List<String> location = ifcustom.length > 1
										? new ArrayList<>(Arrays.asList(ifcustom[1].split(",")))
										: new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
								Object customFieldId = ifcustom.length > 1 ? customFields.stream()
										.filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get()
										.get("id") : null;
								if (customFieldId != null)
									location.add(customFieldId.toString());
								JsonObject temp = new JsonObject();

								// Path walk as in the merge overload; a one-segment mapping binds
								// NULL unless it is "paramvalue".
								for (int j = 0; j < location.size(); j++) {
									if (j == (location.size() - 1)) {
										col = temp != null ? temp.get(location.get(j)) : null;
										if (location.get(j).contains("paramvalue")) {
											col = new JsonPrimitive(issueid);
										}
									} else if (j != 0)
										temp = !temp.get(location.get(j)).isJsonNull()
												? temp.get(location.get(j)).getAsJsonObject()
												: null;
									else
										temp = obj.getAsJsonObject(location.get(j));
								}

							} else
								col = obj.get(columns.get(i - 1));

							if (col instanceof JsonPrimitive) {
								JsonPrimitive primitive = (JsonPrimitive) col;
								if (primitive.isString()) {
									statement.setString(i, primitive.getAsString());
								} else if (primitive.isNumber()) {
									statement.setObject(i, primitive.getAsNumber());
								} else if (primitive.isBoolean()) {
									statement.setBoolean(i, primitive.getAsBoolean());
								} else {
									statement.setString(i, primitive.toString());
								}
							} else if (col instanceof JsonObject) {
								statement.setString(i, col.toString());
							} else if (col instanceof JsonArray) {
								statement.setString(i, col.toString());
							} else if (col instanceof JsonNull) {
								statement.setNull(i, Types.NULL);
							} else {
								statement.setNull(i, Types.NULL);
							}
						}

						// After this single row, values is still empty, so the loop below adds
						// nothing.
						statement.addBatch();

					} else
						return null;
				}

				for (JsonElement element : values) {

					JsonObject obj = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
					// Comment rows get the container's issueid, as in the merge path.
					if (jData.has("comments"))
						obj.add("issueid", jData.get("issueid"));

					if (parent != null)
						params.addAll(getParams(obj, parent));

					// Child tables and custom field rows are written for each issue of a plain
					// search before that issue's own row is bound.
					if (jData.has("issues") && !jData.has("boardId")) {
						if (obj.has("transitions"))
							obj.getAsJsonArray("transitions");

						if (obj.has("changelog")) {
							JsonObject fields = obj.getAsJsonObject("changelog");
							if (child != null && child.size() > 0) {
								insertChildData(child, fields, relations, p, true, obj.get("id").getAsString(),
										fullUpdate, deptCode, traceid);
							}

						}

						if (obj.has("fields")) {
							JsonObject fields = obj.getAsJsonObject("fields");

							if (child != null && child.size() > 0) {

								insertChildData(child, fields, relations, p, false, obj.get("id").getAsString(),
										fullUpdate, deptCode, traceid);

							}
							// Every key containing "customfield" anywhere in the issue's fields is
							// written to custom_field_value with its own statement. That statement
							// is executed and committed per issue, before the issue row itself is
							// bound. An error there is logged and not passed on.
							JsonObject filteredObject = filterJsonObject(fields, "customfield");
							PreparedStatement customStatement = null;
							if (filteredObject != null && filteredObject.size() > 0) {
								try {
									// A separate statement, so its batch and commit do not carry
									// the issue rows, which have not been executed yet; the
									// finally block clears and closes it.
									customStatement = connection
											.prepareStatement(insertQueries.get("custom_field_value"));

									LinkedHashMap<String, String> customColumnSet = tableFields.get("custom_field_value");
							
									List<String> customColumns = new ArrayList<>();
									for (Map.Entry<String, String> customColumn : customColumnSet.entrySet()) {
										customColumns.add(customColumn.getKey());
									}
									// Each matching field is handed to insertCustomFields, which
									// logs its own errors, so one bad field does not stop the
									// rest.
									for (Map.Entry<String, JsonElement> entry : filteredObject.entrySet())
										insertCustomFields(entry, "custom_field_value", customStatement, customColumns,
												customColumnSet, obj.get("id").getAsString(), deptCode, traceid);

									customStatement.executeBatch();

									// Because autocommit is off, this commit also ends the
									// transaction on the shared connection; the issue batch is
									// still pending in the outer statement and is committed later.
									connection.commit();
								} catch (Exception e) {
									AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
								} finally {
									if (customStatement != null) {
										customStatement.clearBatch();
										customStatement.close();
									}
								}
							}
						}
					}

					for (int i = 1; i <= columns.size(); i++) {
						JsonElement col = null;

						if (columnSet.get(columns.get(i - 1)) != null) {
							String ifcustom[] = columnSet.get(columns.get(i - 1)).split("::");
							List<String> location = ifcustom.length > 1
									? new ArrayList<>(Arrays.asList(ifcustom[1].split(",")))
									: new ArrayList<>(Arrays.asList(columnSet.get(columns.get(i - 1)).split(",")));
							Object customFieldId = ifcustom.length > 1 ? customFields.stream()
									.filter(field -> field.get("name").equals(ifcustom[0])).findFirst().get().get("id")
									: null;
							if (customFieldId != null)
								location.add(customFieldId.toString());
							JsonObject temp = new JsonObject();

							for (int j = 0; j < location.size(); j++) {
								if (j == (location.size() - 1)) {
									col = temp != null ? temp.get(location.get(j)) : null;
									if (location.get(j).contains("paramvalue")) {
										col = new JsonPrimitive(issueid);
									}
								} else if (j != 0)
									temp = !temp.get(location.get(j)).isJsonNull()
											? temp.get(location.get(j)).getAsJsonObject()
											: null;
								else {
									// The first path segment may be missing or an array, and for
									// an array only its first element is followed, as in the merge
									// overload.
									if (obj.get(location.get(j)) != null) {
										if (obj.get(location.get(j)).isJsonArray())
											temp = (JsonObject) obj.getAsJsonArray(location.get(j)).get(0);
										else
											temp = obj.getAsJsonObject(location.get(j));
									} else
										temp = null;
								}
							}

						} else
							col = obj.get(columns.get(i - 1));

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}

					statement.addBatch();
				}
				// One batch and one commit per response; a failure rolls back, but custom field
				// and child rows committed earlier in the loop stay written.
				statement.executeBatch();
				connection.commit();
			}
			return params;

		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
			try {

				connection.rollback();

			} catch (SQLException ex) {
				AuditLoggerUtil.log(7, 2, JiraGetData.class, ex.getMessage(), traceid, deptCode, ex);
			}
			return null;
		}
	}

	/**
	 * Adds rows for one custom field of one issue to the given statement; it only adds to the
	 * batch and leaves execute and commit to the caller. customfieldName binds the key,
	 * customfieldId the part after the first "_" (for "customfield_7", "7"), and issueid the given
	 * id.
	 */
	public void insertCustomFields(Map.Entry<String, JsonElement> entry, String tableName, PreparedStatement statement,
			List<String> columns, LinkedHashMap<String, String> columnSet, String id, String deptCode, String traceid) {
		try {

			JsonElement col = null;
			// An array value gives one row per element, and each element must be a JSON object.
			// Example: [{"value":"A"},{"value":"B"}] adds two rows.
			if (entry.getValue().isJsonArray()) {
				JsonArray ja = entry.getValue().getAsJsonArray();

				for (int t = 0; t < ja.size(); t++) {
					JsonObject jo = ja.get(t).getAsJsonObject();
					for (int i = 1; i <= columns.size(); i++) {

						if (columns.get(i - 1).equalsIgnoreCase("customfieldName"))
							col = new JsonPrimitive(entry.getKey());
						else if (columns.get(i - 1).equalsIgnoreCase("customfieldId"))
							col = new JsonPrimitive(entry.getKey().split("_")[1]);
						else if (columns.get(i - 1).equalsIgnoreCase("issueid"))
							col = new JsonPrimitive(id);
						else if (columnSet.get(columns.get(i - 1)) != null) {
							// Path walk inside the element; as elsewhere, a one-segment mapping
							// reads from the empty temp object and binds NULL.
							String[] location = columnSet.get(columns.get(i - 1)).split(",");
							JsonObject temp = new JsonObject();

							for (int j = 0; j < location.length; j++) {
								if (j == (location.length - 1)) {
									col = temp != null ? temp.get(location[j]) : null;
								} else if (j != 0)
									temp = !temp.get(location[j]).isJsonNull() ? temp.get(location[j]).getAsJsonObject()
											: null;
								else
									temp = jo.getAsJsonObject(location[j]);
							}
						} else
							col = jo.get(columns.get(i - 1));

						if (col instanceof JsonPrimitive) {
							JsonPrimitive primitive = (JsonPrimitive) col;
							if (primitive.isString()) {
								statement.setString(i, primitive.getAsString());
							} else if (primitive.isNumber()) {
								statement.setObject(i, primitive.getAsNumber());
							} else if (primitive.isBoolean()) {
								statement.setBoolean(i, primitive.getAsBoolean());
							} else {
								statement.setString(i, primitive.toString());
							}
						} else if (col instanceof JsonObject) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonArray) {
							statement.setString(i, col.toString());
						} else if (col instanceof JsonNull) {
							statement.setNull(i, Types.NULL);
						} else {
							statement.setNull(i, Types.NULL);
						}
					}

					statement.addBatch();
				}
			} else if (entry.getValue().isJsonObject()) {
				JsonObject jo = entry.getValue().getAsJsonObject();
				for (int i = 1; i <= columns.size(); i++) {
					if (columns.get(i - 1).equalsIgnoreCase("customfieldName"))
						col = new JsonPrimitive(entry.getKey());
					else if (columns.get(i - 1).equalsIgnoreCase("customfieldId"))
						col = new JsonPrimitive(entry.getKey().split("_")[1]);
					else if (columns.get(i - 1).equalsIgnoreCase("issueid"))
						col = new JsonPrimitive(id);
					else if (columnSet.get(columns.get(i - 1)) != null) {
						String[] location = columnSet.get(columns.get(i - 1)).split(",");
						JsonObject temp = new JsonObject();

						for (int j = 0; j < location.length; j++) {
							if (j == (location.length - 1)) {
								col = temp != null ? temp.get(location[j]) : null;
							} else if (j != 0)
								temp = !temp.get(location[j]).isJsonNull() ? temp.get(location[j]).getAsJsonObject()
										: null;
							else
								temp = jo.getAsJsonObject(location[j]);
						}
					} else
						col = jo.get(columns.get(i - 1));

					if (col instanceof JsonPrimitive) {
						JsonPrimitive primitive = (JsonPrimitive) col;
						if (primitive.isString()) {
							statement.setString(i, primitive.getAsString());
						} else if (primitive.isNumber()) {
							statement.setObject(i, primitive.getAsNumber());
						} else if (primitive.isBoolean()) {
							statement.setBoolean(i, primitive.getAsBoolean());
						} else {
							statement.setString(i, primitive.toString());
						}
					} else if (col instanceof JsonObject) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonArray) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonNull) {
						statement.setNull(i, Types.NULL);
					} else {
						statement.setNull(i, Types.NULL);
					}
				}

				statement.addBatch();
			} else if (!entry.getValue().isJsonNull()) {

				for (int i = 1; i <= columns.size(); i++) {

					if (columns.get(i - 1).equalsIgnoreCase("customfieldName"))
						col = new JsonPrimitive(entry.getKey());
					else if (columns.get(i - 1).equalsIgnoreCase("customfieldId"))
						col = new JsonPrimitive(entry.getKey().split("_")[1]);
					else if (columns.get(i - 1).equalsIgnoreCase("issueid"))
						col = new JsonPrimitive(id);
					else if (columns.get(i - 1).equalsIgnoreCase("value"))
						col = new JsonPrimitive(entry.getValue().getAsString());
					else
						col = null;

					if (col instanceof JsonPrimitive) {
						JsonPrimitive primitive = (JsonPrimitive) col;
						if (primitive.isString()) {
							statement.setString(i, primitive.getAsString());
						} else if (primitive.isNumber()) {
							statement.setObject(i, primitive.getAsNumber());
						} else if (primitive.isBoolean()) {
							statement.setBoolean(i, primitive.getAsBoolean());
						} else {
							statement.setString(i, primitive.toString());
						}
					} else if (col instanceof JsonObject) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonArray) {
						statement.setString(i, col.toString());
					} else if (col instanceof JsonNull) {
						statement.setNull(i, Types.NULL);
					} else {
						statement.setNull(i, Types.NULL);
					}
				}

				statement.addBatch();

			}
		} catch (Exception e) {
			// Rows added to the batch before the error stay in the batch and are executed by the
			// caller.
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
		}
	}

	/**
	 * Keeps every key that contains term anywhere, case-sensitively, so both "customfield_1" and
	 * "xcustomfield" match. The result is never null and is empty when nothing matches.
	 */
	private static JsonObject filterJsonObject(JsonObject jsonObject, String term) {

		JsonObject filteredObject = new JsonObject();

		for (String key : jsonObject.keySet()) {

			if (key.contains(term)) {
				JsonElement value = jsonObject.get(key);
				filteredObject.add(key, value);

			}

		}

		return filteredObject;

	}

	/**
	 * Collects id strings from a response body. For an object the rows come from values, comments,
	 * dashboards or issues, in that order; for an array, accountId wins over id when present and
	 * not null.
	 */
	private List<String> getParamsTrans(String data) throws Exception {

		JsonElement jData = JsonParser.parseString(data);

		List<String> params = new ArrayList<>();

		if (jData != null) {

			if (!jData.isJsonArray()) {

				JsonArray values = new JsonArray();
				if (jData.getAsJsonObject().has("values"))
					values = jData.getAsJsonObject().get("values").getAsJsonArray();
				else if (jData.getAsJsonObject().has("comments"))
					values = jData.getAsJsonObject().get("comments").getAsJsonArray();
				else if (jData.getAsJsonObject().has("dashboards"))
					values = jData.getAsJsonObject().get("dashboards").getAsJsonArray();
				else if (jData.getAsJsonObject().has("issues")) {
					values = jData.getAsJsonObject().get("issues").getAsJsonArray();

				}

				for (JsonElement element : values) {

					JsonObject obj = element.getAsJsonObject();

					// toString of a JSON string includes its quotes, which are stripped below;
					// "\"10001\"" becomes 10001 and the number 5 becomes "5".
					String param = obj.get("id").toString();

					if (param.contains("\""))
						param = param.replace("\"", "");

					params.add(param);

				}

			} else {

				for (JsonElement element : jData.getAsJsonArray()) {

					JsonObject obj = element.getAsJsonObject();
					String param = obj.get("id") != null ? obj.get("id").toString() : null;

					if (obj.has("accountId") && !obj.get("accountId").isJsonNull())
						param = obj.get("accountId").toString();

					if (param.contains("\""))
						param = param.replace("\"", "");

					params.add(param);

				}

			}

		}

		return params;

	}

	/**
	 * Each child spec "source-table" is split on "-": k[0] is the key read from fields and k[1]
	 * the target table, lowercased. Example: "comment-ISSUE_COMMENT" reads fields.comment and
	 * writes issue_comment. One spec can match several of the branches below.
	 */
	public void insertChildData(List<String> child, JsonObject fields, JSONObject relations, Properties p, boolean flag,
			String issueid, boolean fullUpdate, String deptCode, String traceid) {

		try {
			// An exception in the lambda ends forEach, so the remaining specs for this issue are
			// skipped and the failure is logged once below.
			child.forEach(h -> {

				String[] k = h.split("-");

				if (fields.has(k[0])) {

					// The sub-object is the watches block of the issue; its watchCount decides how
					// many pages of watchers are fetched.
					if (fields.getAsJsonObject(k[0]).has("watchCount") && Integer
							.parseInt(fields.getAsJsonObject(k[0]).get("watchCount").toString()) > 0) {

						int counts = Integer.parseInt(fields.getAsJsonObject(k[0]).get("watchCount").toString());

						if (counts > 0) {

							// Watchers are fetched from the sub-object's self URL in pages of 100.
							// Example: watchCount 250 makes three requests, at startAt 0, 100 and
							// 200 with maxResults 100.
							for (int y = 0; y < counts; y = y + Batch) {

								// The self link is absolute and already contains baseUrl, so it is
								// used as is once toString's quotes are removed. A failed page
								// still goes to the writer below, which logs it.
								String resp = getAllJiraData(fields.getAsJsonObject(k[0]).get("self").toString()
										.replace("\"", ""), y, Batch, deptCode, traceid);

								// isObject is false here, so a page is written only when it is an
								// array or reports a positive total, watchCount or votes.
								if (fullUpdate)
									insertData(resp, k[1].toLowerCase(), null, null, relations, p, false, issueid,
											fullUpdate, deptCode, traceid);
								else
									mergeData(resp, k[1].toLowerCase(), null, null, relations, p, false, issueid,
											fullUpdate, deptCode, traceid);

							}

						}

					}

					// Votes are paged from the same self link in steps of Batch, exactly like
					// watchers.
					if (fields.getAsJsonObject(k[0]).has("votes")
							&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("votes").toString()) > 0) {

						int counts = Integer.parseInt(fields.getAsJsonObject(k[0]).get("votes").toString());

						if (counts > 0) {

							for (int y = 0; y < counts; y = y + Batch) {

								String resp = getAllJiraData(fields.getAsJsonObject(k[0]).get("self").toString()
										.replace("\"", ""), y, Batch, deptCode, traceid);

								if (fullUpdate)
									insertData(resp, k[1].toLowerCase(), null, null, relations, p, false, issueid,
											fullUpdate, deptCode, traceid);
								else
									mergeData(resp, k[1].toLowerCase(), null, null, relations, p, false, issueid,
											fullUpdate, deptCode, traceid);

							}

						}

					}

					// The comment object must carry a numeric total; comments are written only
					// when it is positive.
					if (k[0].equalsIgnoreCase("comment")
							&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("total").toString()) > 0) {

						List<String> c = new ArrayList<>();

						JSONObject childRelations = null;

						try {
							// A missing relation leaves childRelations null; it is only used below when
							// relations has this entry.
							childRelations = relations.getJSONObject(h);
						} catch (JSONException e) {

						}

						// The issueid added here is copied by the private overloads onto every
						// comment row, and parent "comment" makes each comment's id come back in
						// params.
						JsonObject j = fields.getAsJsonObject("comment");
						j.addProperty("issueid", issueid);

						List<String> params;

						// The nested call receives childRelations, the relations entry for this
						// spec, or null when it has none.
						if (fullUpdate)
							params = insertData(j.toString(), k[1].toLowerCase(), c, "comment", childRelations, p, false, issueid,
									fullUpdate, deptCode, traceid);
						else
							params = mergeData(j.toString(), k[1].toLowerCase(), c, "comment", childRelations, p, false, issueid,
									fullUpdate, deptCode, traceid);

						// For each endpoint key in childRelations, each comment id replaces
						// "{paramId}" in the URL stored in p under that key. The result is
						// counted, paged by Batch and written to the table named by the key,
						// lowercased. Example: ids ["11","12"] and "/x/{paramId}/y" give counts
						// for "/x/11/y" and "/x/12/y".
						if (params != null && params.size() > 0) {

							if (relations.has(h)) {

								Iterator<String> keys = childRelations.keys();

								while (keys.hasNext()) {

									String key = keys.next();

									for (String param : params) {

										int counts = getCountsJiraData(
												p.get(key).toString().replace("{paramId}", param), key, deptCode,
												traceid);

										if (counts > 0) {

											for (int y = 0; y < counts; y = y + Batch) {

												String resp = getAllJiraData(
														p.get(key).toString().replace("{paramId}", param), y,
														Batch, deptCode, traceid);

												// These nested writes receive the outer relations
												// object and an empty child list.
												if (fullUpdate)
													insertData(resp, key.toLowerCase(), c, null, relations, p, false,
															issueid, fullUpdate, deptCode, traceid);
												else
													mergeData(resp, key.toLowerCase(), c, null, relations, p, false,
															issueid, fullUpdate, deptCode, traceid);

											}

										}

									}

								}

							}

						}

					}

					// The worklog block is written straight from the issue fields with no extra
					// request; its "worklogs" array supplies the rows.
					if (k[0].equalsIgnoreCase("worklog")
							&& Integer.parseInt(fields.getAsJsonObject(k[0]).get("total").toString()) > 0) {

						if (fullUpdate)
							insertData(fields.getAsJsonObject(k[0]).toString(), k[1].toLowerCase(), null, null,
									relations, p, false, issueid, fullUpdate, deptCode, traceid);
						else
							mergeData(fields.getAsJsonObject(k[0]).toString(), k[1].toLowerCase(), null, null,
									relations, p, false, issueid, fullUpdate, deptCode, traceid);

					}

					// Written only when timetracking is a non-empty object. isObject true forces
					// the write without any counter key, and the single-object branch adds issueid
					// when the table is issue_time_tracking.
					if (k[0].equalsIgnoreCase("timetracking")
							&& fields.get("timetracking").getAsJsonObject().size() > 0) {

						if (fullUpdate)
							insertData(fields.getAsJsonObject("timetracking").toString(), k[1].toLowerCase(), null,
									null, relations, p, true, issueid, fullUpdate, deptCode, traceid);
						else
							mergeData(fields.getAsJsonObject("timetracking").toString(), k[1].toLowerCase(), null, null,
									relations, p, true, issueid, fullUpdate, deptCode, traceid);

					}

				} else if (k[0].equalsIgnoreCase("changelog") && flag) {

					if (fullUpdate)
						insertData(fields.toString(), k[1].toLowerCase(), null, null, relations, p, false, issueid,
								fullUpdate, deptCode, traceid);
					else
						mergeData(fields.toString(), k[1].toLowerCase(), null, null, relations, p, false, issueid,
								fullUpdate, deptCode, traceid);

				}

			});

		} catch (Exception ex) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, ex.getMessage(), traceid, deptCode, ex);
		}

	}

	/**
	 * Returns a one-element list with the object's accountId if present and non-null, otherwise
	 * its id, with quotes removed. Example: {"id":"10","accountId":"abc"} gives ["abc"], and
	 * {"id":7} gives ["7"]. An object with neither key makes param null and throws, failing the
	 * caller's batch.
	 */
	public List<String> getParams(JsonObject obj, String parent) throws Exception {

		List<String> params = new ArrayList<>();

		if (obj != null) {

			String param = obj.get("id") != null ? obj.get("id").toString() : null;

			if (obj.has("accountId") && !obj.get("accountId").isJsonNull())
				param = obj.get("accountId").toString();

			if (param.contains("\""))
				param = param.replace("\"", "");

			params.add(param);

		}

		return params;

	}

	/**
	 * Like the object form of getParamsTrans without dashboards: ids come from values, comments or
	 * issues, in that order. A top-level array makes getAsJsonObject throw, and every element
	 * needs an "id".
	 */
	private List<String> getDependentData(String data) throws Exception {

		JsonElement jData = JsonParser.parseString(data);

		List<String> params = new ArrayList<>();

		if (jData != null) {

			JsonArray values = new JsonArray();

			if (jData.getAsJsonObject().has("values"))
				values = jData.getAsJsonObject().get("values").getAsJsonArray();
			else if (jData.getAsJsonObject().has("comments"))
				values = jData.getAsJsonObject().get("comments").getAsJsonArray();
			else if (jData.getAsJsonObject().has("issues"))
				values = jData.getAsJsonObject().get("issues").getAsJsonArray();

			for (JsonElement element : values) {

				JsonObject obj = element.getAsJsonObject();

				String param = obj.get("id").toString();

				if (param.contains("\""))
					param = param.replace("\"", "");

				params.add(param);

			}

		}

		return params;
	}

}
