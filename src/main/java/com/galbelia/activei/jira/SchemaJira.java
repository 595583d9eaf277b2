/*
 * Turns each JSON schema file in the repository's econfig/schemas folder into SQL text for one
 * table per file, and the constructor builds all of it at once. For each file, the names under
 * "properties" become columns in file order. One pass over them feeds three builders together: a
 * CREATE TABLE IF NOT EXISTS statement, a plain INSERT with ? placeholders, and an INSERT ... ON
 * CONFLICT upsert when a primary or composite key is declared. Each table's column-to-location
 * mapping is kept as well, and every map is keyed by table name.
 */
package com.galbelia.activei.jira;

import com.galbelia.core.aiv.GetBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class SchemaJira {
    private static final String SCHEMA_FOLDER = "/schemas";
    private Connection connection;
    /**
     * Maps each table name to its CREATE statement, in schema-file order; it is public and has no
     * getter.
     */
    public Map<String, String> createQueries;
    private Map<String, String> insertQueries;
    private Map<String, String> mergeQueries;
    /**
     * Per table, maps column names in schema order to the value built for them in the loop; the
     * same key order drives the placeholders of both insert statements.
     */
    private Map<String, LinkedHashMap<String,String>> tableFields;

    public SchemaJira(Connection connection) throws SQLException, IOException {
        this.connection = connection;
        this.createQueries = new LinkedHashMap<>();
        this.insertQueries = new LinkedHashMap<>();
        this.mergeQueries = new LinkedHashMap<>();
        this.tableFields = new LinkedHashMap<>();
        // This runs inside the constructor, so an unreadable or malformed schema file makes
        // construction throw and no instance is created.
        generateQueries();
    }

    private void generateQueries() throws IOException {
        String directoryPath = GetBean.REPOSITORYLOCATION_PATH + "/econfig" + SCHEMA_FOLDER;

        File directory = new File(directoryPath);

       // Filter to get all JSON files
       File[] filesList = directory.listFiles((dir, name) -> name.endsWith(".json"));

        // Files are handled in the order listFiles returns them, which the File API leaves
        // unspecified, so the order of tables in every map follows it.
        for (File resource :  filesList) {

            Resource schemaResource = new FileSystemResource(resource);
            String schemaJson = new String(schemaResource.getContentAsByteArray(), StandardCharsets.UTF_8);
            JsonObject schemaObject = new Gson().fromJson(schemaJson, JsonObject.class);
            JsonObject propertiesObject = schemaObject.getAsJsonObject("properties");
            LinkedHashMap<String,String> tableColumns = new LinkedHashMap<>();
            // The table name is the file name up to its first dot, so issue.v2.json becomes issue.
            String tableName = schemaResource.getFilename().substring(0,schemaResource.getFilename().indexOf('.'));
            StringBuilder createQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS "+ tableName + " (\n");
            StringBuilder insertQueryBuilder = new StringBuilder("INSERT INTO " + tableName + "(");
            StringBuilder mergeQueryBuilder = new StringBuilder("INSERT INTO ").append(tableName).append(" (");

            String primaryKeyColumn = null;
            // A top-level "composite" string such as "a,b" declares a multi-column key and takes
            // precedence over any primary-marked column as the upsert's conflict target.
            String compositekey = schemaObject.has("composite") ? schemaObject.get("composite").getAsString() : null;
            for ( String propName : propertiesObject.keySet()) {
                String dataType = "VARCHAR(255)";
                JsonObject propObject = propertiesObject.getAsJsonObject(propName);
                // The type's JSON text is used with quotes stripped. "integer" gives integer, but
                // a nullable array such as ["null","integer"] gives [null,integer], matches no
                // case and stays VARCHAR(255). A missing type counts as string.
                String type = propObject.get("type") != null ? propObject.get("type").toString().replace("\"","") : "string";
                switch (type) {
                    case "integer":
                        dataType = "INTEGER";
                        break;
                    case "number":
                        dataType = "FLOAT";
                        break;
                    case "boolean":
                        dataType = "BOOLEAN NULL";
                        break;
                    case "array", "object":
                        dataType = "TEXT NULL";
                        break;
                    default:
                        break;
                }

                // Only one column is kept as the upsert key: if several are marked primary, the
                // last one seen is the one stored.
                if (propObject.has("set") && propObject.get("set").getAsString().equals("primary")) {

                        createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" PRIMARY KEY").append(",\n");
                        primaryKeyColumn = propName;

                } else if (propObject.has("type") && propObject.get("type").isJsonArray() && propObject.getAsJsonArray("type").get(0).toString().replace("\"","").equalsIgnoreCase("null")) {
                    // This branch is reached when type is an array whose first entry is "null",
                    // which gives a nullable column with DEFAULT NULL.
                    createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" ").append("DEFAULT NULL").append(",\n");

                } else {
                    createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(",\n");
                }

                insertQueryBuilder.append(propName).append(",");
                // With custom true the value is customname::location, for example cf_1::fields.x.
                // With custom missing or false it is location alone, and without location it is
                // null. A true custom flag requires customname to be present.
                tableColumns.put(propName,(propObject.has("location") && propObject.has("custom") && propObject.get("custom").getAsBoolean() ? (propObject.get("customname").getAsString() + "::" + propObject.get("location").getAsString()) : (propObject.has("location") && ((!propObject.has("custom")) || (!propObject.get("custom").getAsBoolean()))) ? propObject.get("location").getAsString() : null));


            }

            // The upsert is built only when some key is known, so tables without one get no entry
            // in mergeQueries.
            if (primaryKeyColumn != null ||  compositekey != null) {
                String[] finalPrimaryKeyColumn = compositekey != null ?  compositekey.split(",") : new String[]{primaryKeyColumn};

                // The column list and placeholders follow tableColumns order, so callers must bind
                // values in that order. Key columns are left out of SET because they form the
                // conflict target.
                mergeQueryBuilder.append(String.join(", ", tableColumns.keySet())).append(") VALUES (")
                        .append(String.join(", ", Collections.nCopies(tableColumns.size(), "?")))
                        .append(") ON CONFLICT (").append(compositekey != null ? compositekey : primaryKeyColumn).append(") DO UPDATE SET ")
                        .append(tableColumns.keySet().stream() .filter(col -> Arrays.stream( finalPrimaryKeyColumn).noneMatch(col::equals)) .map(col -> {
                            // For table t with key a and columns a, updated, this yields updated =
                            // CASE WHEN t.updated < EXCLUDED.updated THEN EXCLUDED.updated ELSE
                            // t.updated END. An older incoming row therefore never moves updated
                            // back, while every other non-key column is always overwritten.
                            if (col.equals("updated")) {
                                // Use CASE statement to conditionally update the "updated" column
                                return col + " = CASE WHEN " + tableName + ".updated < EXCLUDED." + col + " THEN EXCLUDED." + col + " ELSE " + tableName + "." + col + " END";
                            } else {
                                // Use EXCLUDED for other columns
                                return col + " = EXCLUDED." + col;
                            }
                        }) .collect(Collectors.joining(", ")))
                        .append(";");
                this.mergeQueries.put(tableName, mergeQueryBuilder.toString());
            }

            // Create Query
            createQueryBuilder.replace(createQueryBuilder.length() - 2, createQueryBuilder.length(),"");
            // The trailing ",\n" of the last column was cut just above, so the composite key
            // clause starts with its own comma.
            if(compositekey != null) {
                createQueryBuilder.append(",PRIMARY KEY ("+compositekey+")");
            }

            createQueryBuilder.append(");");
            this.createQueries.put(tableName, createQueryBuilder.toString());


            // Insert Query
            insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), "");
            insertQueryBuilder.append(") Values(");

            for (Map.Entry<String,String> entry :  tableColumns.entrySet()) {
                insertQueryBuilder.append("?,");
            }

            // With columns id,name the result is INSERT INTO t(id,name) Values(?,? ); because the
            // last placeholder comma becomes a space.
            insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), " ");
            insertQueryBuilder.append(");");

            this.insertQueries.put(tableName, insertQueryBuilder.toString());
            this.tableFields.put(tableName,tableColumns);

        }
    }

    /**
     * This holds only tables that declared a key, and the returned map is the live field rather
     * than a copy.
     */
    public Map<String, String> getMergeQueries() {
        return mergeQueries;
    }

    public Map<String, String> getInsertQueries() {
        return insertQueries;
    }

    public Map<String, LinkedHashMap<String,String>> getTableFields() { return tableFields; }
}
