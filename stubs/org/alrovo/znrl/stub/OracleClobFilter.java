/*
 * Stand-in for the CLOB that Oracle's own driver hands out: MISCommonService.getOracleClob and
 * DynamicSqlHelper.toOracleClob cast what getClob returns to oracle.sql.CLOB. This Druid filter
 * (named in jdbc.properties under filters) answers a CallableStatement's getClob with an
 * oracle.sql.CLOB that holds the text the database returned for that parameter.
 */
package org.alrovo.znrl.stub;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.CallableStatementProxy;

import java.sql.Clob;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class OracleClobFilter extends FilterAdapter {

	@Override
	public Clob callableStatement_getClob(FilterChain chain, CallableStatementProxy statement, int parameterIndex)
			throws SQLException {
		Clob clob = chain.callableStatement_getClob(statement, parameterIndex);
		return clob == null ? null : new TextClob(clob.getSubString(1, (int) clob.length()));
	}

	static class TextClob extends CLOB {
		private final String text;

		TextClob(String text) throws SQLException {
			this.text = text;
		}

		@Override
		public long length() {
			return text.length();
		}

		@Override
		public String getSubString(long pos, int length) {
			return text.substring((int) pos - 1, (int) pos - 1 + length);
		}
	}
}
