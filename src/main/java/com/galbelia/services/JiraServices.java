/*
 * Reads and deletes Jira client rows in security.ai_jira_client and checks whether a database
 * schema exists, all through one NamedParameterJdbcTemplate built over the given DataSource. Each
 * method catches failures, logs them through AuditLoggerUtil with the trace id and department code
 * given at construction, and returns a fallback value instead of throwing.
 */
package com.galbelia.services;

import com.galbelia.logs.AuditLoggerUtil;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JiraServices {

	NamedParameterJdbcTemplate namedjdbc;
	String dnm = null;
	String vdnm = null;
	String dc = null;
	String vdc = null;
	DataSource ds;
	String deptCode;
	String traceid=null;
	public JiraServices(DataSource ds, String deptCode,String traceid) {
		this.ds=ds;
		this.namedjdbc = new NamedParameterJdbcTemplate(ds);
		this.deptCode = deptCode;
		this.traceid=traceid;
	}
	

	public List<Map<String, Object>> getAllClients() {
		try {
			String query = "select * from security.ai_jira_client";
			// Each row comes back as a column-name-to-value map; an empty table gives an empty
			// list, while any failure gives null.
			return namedjdbc.queryForList(query, new MapSqlParameterSource());		
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraServices.class, e.getMessage(), traceid, deptCode, e);
			return null;
		}
	}

	public int uninstallAIV(String name, String url) {

		try {
			String query = "delete from security.ai_jira_client where department=:name";
			// Returns how many rows were removed, so 0 means no client had that department, and -1
			// below marks a failed delete.
			return namedjdbc.update(query, new MapSqlParameterSource("name", name));
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraServices.class, e.getMessage(), traceid, deptCode, e);
		}
		return -1;
	}
	
	public Boolean schemaExists(String name) {
		try {
			String query="SELECT schema_name FROM information_schema.schemata WHERE schema_name =:name";
			// queryForObject throws EmptyResultDataAccessException when no schema matches, which
			// the first catch turns into false.
			String schemaName=namedjdbc.queryForObject(query, new MapSqlParameterSource("name",name),String.class);
			if(schemaName.equalsIgnoreCase(name)) {
				return true;
			}
			return false;
		}
		catch(EmptyResultDataAccessException e) {
			return false;
		}
		catch(Exception e) {
			AuditLoggerUtil.log(7, 2, JiraServices.class, e.getMessage(), traceid, deptCode, e);
			return false;
		}
		
	}


}
