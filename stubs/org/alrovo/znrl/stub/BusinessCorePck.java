/*
 * Stand-in for the Oracle database package business_core_pck, which is not part of this project
 * and can't run here. The H2 database script registers these methods as the functions
 * business_core_pck.process, processComp and processCompClob. H2 hands a function's OUT
 * parameters back as the columns of the ResultSet it returns: column i is parameter i.
 * The real package runs the package that public.InvokePkgName names; this one checks that
 * the name is given and hands the request back as its result.
 */
package org.alrovo.znrl.stub;

import java.sql.ResultSet;
import java.sql.Types;

import net.sf.json.JSONObject;

import org.h2.tools.SimpleResultSet;

public class BusinessCorePck {

	public static ResultSet process(String json, String result, String code, String message, String opId) {
		String[] out = run(json);
		return outParams(new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
				json, out[0], out[1], out[2], opId);
	}

	public static ResultSet processComp(String json, String clob, String code, String message, String opId) {
		String[] out = run(json);
		return outParams(new int[] {Types.VARCHAR, Types.CLOB, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
				json, out[0], out[1], out[2], opId);
	}

	public static ResultSet processCompClob(String json, String paramClob, String clobJson, String clobSelf,
			String code, String message, String opId) {
		String[] out = run(json);
		return outParams(new int[] {Types.VARCHAR, Types.CLOB, Types.CLOB, Types.CLOB, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
				json, paramClob, out[0], out[0] == null ? null : paramClob, out[1], out[2], opId);
	}

	// result, code, message
	private static String[] run(String json) {
		// H2 calls each function once with null arguments while preparing the call, to learn its columns
		if (json == null) {
			return new String[] {null, null, null};
		}
		JSONObject publicJson = JSONObject.fromObject(json).optJSONObject("public");
		if (publicJson == null || !publicJson.has("InvokePkgName")) {
			return new String[] {null, "1", "InvokePkgName is null!"};
		}
		return new String[] {json, "0", "succ"};
	}

	private static ResultSet outParams(int[] types, Object... values) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < types.length; i++) {
			rs.addColumn("P" + (i + 1), types[i], 0, 0);
		}
		if (values[0] != null) { // no row for H2's preparing call
			rs.addRow(values);
		}
		return rs;
	}
}
