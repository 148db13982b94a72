/*
 * Runs registered SQL statements, chosen by businessCode, through several endpoints and compares
 * the row ids each one returns. Parameters come either from the query string or from a JSON body.
 * The tests cover paging totals, clauses that switch on and off with their parameters, error
 * answers, which pool a statement runs on, the reload endpoints, and rows in config_sql that take
 * over from the file statements after a reload.
 */
package org.alrovo.znrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.alrovo.znrl.util.MISCommon;
import org.junit.Test;

public class SqlQueryTest extends WebTestBase {

	/**
	 * businessCode picks the statement, and every further query parameter can fill its
	 * placeholders.
	 */
	private static final String LIST = "/mis/base/misEUI.do?businessCode=contact.list";
	private static final String RELOAD = "{\"dynamicLoadSqlType\":\"all\"}";

	/**
	 * Joins each row's id in order, e.g. rows with ids 1 and 2 give "1,2" and an empty array gives
	 * ""; the value must be a JSONArray or the cast fails.
	 */
	private static String ids(Object rows) {
		StringBuilder sb = new StringBuilder();
		for (Object row : (JSONArray) rows) {
			sb.append(sb.length() > 0 ? "," : "").append(((JSONObject) row).getString("id"));
		}
		return sb.toString();
	}

	@Test
	public void queriesByFormParametersOnEachEndpoint() throws Exception {
		JSONObject rows = post(LIST + "&minAge=0", "");
		// Contact 5 is left out here; it only shows when showAll is given.
		assertEquals("1,2,3,4", ids(rows.get("rows")));
		// Dates come back as text in the pattern of MISCommon.DATE_FORMAT.
		assertEquals("2025-03-01 09:30:00", rows.getJSONArray("rows").getJSONObject(0).getString("sign_date"));
		assertEquals("1,2,3,4", ids(post("/businessBaseAction/businessBaseByRows.do?businessCode=contact.list&minAge=0", "").get("rows")));
		// The tree endpoint puts the same rows under treeNodes instead of rows.
		assertEquals("1,2,3,4", ids(post("/businessBaseAction/businessBaseByTree.do?businessCode=contact.list&minAge=0", "").get("treeNodes")));
		// paging: page 2 of 2 rows is rows 3 and 4, with the full total
		JSONObject list = post("/businessBaseAction/businessBaseByList.do?businessCode=contact.page&page=2&rows=2", "");
		// Page 2 with 2 rows per page skips rows 1 and 2.
		assertEquals("3,4", ids(list.get("list")));
		// "pager.totalRows" is read as a single key, and 5 shows that contact.page counts contact
		// 5 as well.
		assertEquals("5", list.getString("pager.totalRows"));
	}

	@Test
	public void queriesByJsonBody() throws Exception {
		// page and rows arrive as JSON numbers; Beijing matches 1, 3 and 5, so page 1 of size 2 is
		// 1,3 and total is 3.
		JSONObject page = post("/mis/base/misAjax.do", "{\"businessCode\":\"contact.page\",\"page\":1,\"rows\":2,\"city\":\"Beijing\"}");
		assertEquals("1,3", ids(page.get("rows")));
		assertEquals("3", page.getString("total"));
		// minAge 30 leaves out contact 1.
		assertEquals("2,3,4", ids(post("/businessBaseAction/businessBaseAjax.do", "{\"businessCode\":\"contact.list\",\"minAge\":30}").get("rows")));
	}

	@Test
	public void clauseConditions() throws Exception {
		// notnull(city): the city filter only when city is given
		assertEquals("1,3", ids(post(LIST + "&minAge=0&city=Beijing", "").get("rows")));
		// null(showAll): inactive contacts only when showAll is given
		assertEquals("1,3,5", ids(post(LIST + "&minAge=0&city=Beijing&showAll=1", "").get("rows")));
		// js condition ${minAge} > 0 switches the age filter on, and off when minAge is empty or not given
		assertEquals("3,5", ids(post(LIST + "&minAge=40&showAll=1", "").get("rows")));
		// An empty minAge acts like a missing one and turns the age filter off.
		assertEquals("1,2,3,4", ids(post(LIST + "&minAge=", "").get("rows")));
		assertEquals("1,2,3,4", ids(post(LIST, "").get("rows")));
		// ${sortBy} puts a column name into the statement
		assertEquals("2,4,3,1", ids(post(LIST + "&sortBy=name", "").get("rows")));
	}

	@Test
	public void errorAnswers() throws Exception {
		assertEquals("not find key :[businessCode] in params!", post("/mis/base/misEUI.do", "").getString("resMsg"));
		// An unknown key and a paged key without rows are both error answers.
		assertEquals("1", post("/mis/base/misEUI.do?businessCode=no.such", "").getString("resCode"));
		assertEquals("1", post("/mis/base/misEUI.do?businessCode=contact.page&page=1", "").getString("resCode"));
		// The part of resMsg after ",exe err:" names the rejected parameter: a sortBy value with a
		// space in it is not a column name.
		assertEquals("not a column name:sortBy=name desc", post(LIST + "&sortBy=name%20desc", "").getString("resMsg").split(",exe err:")[1]);
	}

	@Test
	public void statementRunsOnItsLogicalDataSource() throws Exception {
		// getConnectCount counts the connections the pool has handed out, so any rise shows the
		// statement ran on CONTACT_DS.
		long before = MISCommon.dataSources.get("CONTACT_DS").getConnectCount();
		assertEquals("2", ids(post("/mis/base/misEUI.do?businessCode=contact.byDataSource&city=Shanghai", "").get("rows")));
		assertTrue(MISCommon.dataSources.get("CONTACT_DS").getConnectCount() > before);
	}

	@Test
	public void reloadsOnEachEndpoint() throws Exception {
		assertEquals("0", post("/mis/base/dynamicLoadSql.do", RELOAD).getString("resCode"));
		assertEquals("0", post("/businessBaseAction/dynamicLoadSql.do", RELOAD).getString("resCode"));
		// The JSON query endpoints also accept a reload body, not only the two dynamicLoadSql
		// endpoints.
		assertEquals("0", post("/mis/base/misAjax.do", RELOAD).getString("resCode"));
		assertEquals("0", post("/businessBaseAction/businessBaseAjax.do", RELOAD).getString("resCode"));
		// A plain GET of the init servlet must answer 200, and queries must still work afterwards.
		assertEquals(200, status("/initServlet"));
		assertEquals("1,2,3,4", ids(post(LIST + "&minAge=0", "").get("rows")));
	}

	@Test
	public void configSqlRowsReplaceTheFilesAtTheNextReload() throws Exception {
		// The server runs in this JVM, so this named in-memory database is the same one the web
		// application uses.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:znrl", "sa", "")) {
			conn.createStatement().execute("insert into config_sql (sql_key, is_page, sql_state, sql_str) values "
					+ "('contact.names', 'N', 'N', 'select id, name from contact_info' || chr(10) || 'where age > #{age} order by id')");
			try {
				post("/mis/base/dynamicLoadSql.do", RELOAD);
				// The new key is only known after the reload.
				assertEquals("3,5", ids(post("/mis/base/misEUI.do?businessCode=contact.names&age=40", "").get("rows")));
				// a database error is an error answer, not an empty result
				assertEquals("1", post("/mis/base/misEUI.do?businessCode=contact.names&age=abc", "").getString("resCode"));
				// Once config_sql has rows, the keys from the files are gone, so contact.list now
				// fails.
				assertEquals("1", post(LIST + "&minAge=0", "").getString("resCode"));
			} finally {
				// Empties the table and reloads even when an assertion fails, so later tests see
				// the statements from the files again.
				conn.createStatement().execute("delete from config_sql");
				post("/mis/base/dynamicLoadSql.do", RELOAD);
			}
		}
	}
}
