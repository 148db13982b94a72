package org.alrovo.znrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.alrovo.znrl.util.MISCommon;
import org.junit.Test;

public class ServiceStartTest extends WebTestBase {

	@Test
	public void startsAndAnswersThroughTheDispatcher() throws Exception {
		// InitServlet ran at startup: the base pool is registered and the SQL is loaded
		assertTrue(MISCommon.dataSources.containsKey("BASE_DATA_SOURCE"));
		assertEquals("0", post("/mis/base/dynamicLoadSql.do", "{\"dynamicLoadSqlType\":\"all\"}").getString("resCode"));
		// Only the full reload answers 0. listSqlKey answers 1 here.
		assertEquals("1", post("/mis/base/dynamicLoadSql.do", "{\"dynamicLoadSqlType\":\"listSqlKey\"}").getString("resCode"));
	}
}
