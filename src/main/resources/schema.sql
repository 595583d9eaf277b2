CREATE SCHEMA IF NOT EXISTS security;

CREATE TABLE IF NOT EXISTS security.ai_jira_client (
	clientkey VARCHAR(255) PRIMARY KEY,
	sharedsecret VARCHAR(255) NOT NULL,
	baseurl VARCHAR(255) NOT NULL,
	department VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS security.users (
	department VARCHAR(255) NOT NULL,
	username VARCHAR(255) NOT NULL,
	properties TEXT NOT NULL,
	PRIMARY KEY (department, username)
);

CREATE TABLE IF NOT EXISTS security.user_roles (
	department VARCHAR(255) NOT NULL,
	username VARCHAR(255) NOT NULL,
	rolename VARCHAR(255) NOT NULL,
	PRIMARY KEY (department, username, rolename)
);
