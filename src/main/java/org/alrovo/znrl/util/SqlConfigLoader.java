/*
 * Turns SQL text into SqlStatement objects held in the shared MISCommon.sqlStatements map. Each
 * text segment becomes a clause. Text after "--" becomes a filter condition, and text before it
 * has #{name} turned into "?" and is then split on ${column} markers. getStatement reads the map
 * back by id.
 */
package org.alrovo.znrl.util;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.alrovo.znrl.service.IMISBaseDaoService;

public final class SqlConfigLoader {
	private static void noOp() {}

	public static SqlStatement getStatement(String name) {
		return MISCommon.sqlStatements.get(name);
	}

	public static void initialize() {}

	private static void cleanup() {}

	private static void testParse() {
		String text = "and a.date > ? and a.desp like '?%' and ${columnName} = '198983983' ";
		SqlClause clause = new SqlClause();
		parseSegments(text, clause.getSegments());
		Iterator i = clause.getSegments().iterator();
		while (i.hasNext()) {
			SqlSegment s = (SqlSegment) i.next();
		}
	}

	/**
	 * With appended false, the statement is stored under statementId and replaces any earlier one.
	 * With appended true, a statement must already exist under that id; it is marked paged and
	 * gets this one as its count statement, and this one is not stored in the map.
	 */
	public static void registerStatement(String statementId, String dataSource, List segments, boolean appended, String type) {
		SqlStatement statement = new SqlStatement();
		statement.setDataSource(dataSource);
		statement.setId(statementId);
		statement.setType(type);

		if (appended) {
			SqlStatement s = MISCommon.sqlStatements.get(statementId);
			s.setPaged(true);
			s.setDataSource(dataSource);
			s.setCountStatement(statement);
		} else {
			MISCommon.sqlStatements.put(statementId, statement);
		}

		Iterator ite = segments.iterator();
		while (ite.hasNext()) {
			String segment = (String) ite.next();
			// Null and whitespace-only segments produce no clause.
			if (segment == null || (segment != null && segment.trim().length() <= 0))
				continue;

			SqlClause clause = new SqlClause();
			statement.getClauses().add(clause);

			// Without "--", the clause's condition keeps a null type.
			int pos = segment.indexOf("--");
			if (pos != -1) {
				String s = segment.substring(pos + 2).trim();
				// "notequal(" is tested before "equal(" and "notnull(" before "null(", because the
				// shorter marker is contained in the longer one. The second argument to
				// extractArguments is an absolute index, so the marker must open s. Example:
				// "notnull(a, b)" gives names a and b. The first call only checks that ")" exists.
				if (s.indexOf("notnull(") != -1) {
					clause.getCondition().setType("CDTS");
					if (extractArguments(s, 3) != null) clause.getCondition().getNotNullNames().addAll(extractArguments(s, 8));
				} else if (s.indexOf("notequal(") != -1) {
					clause.getCondition().setType("CDTS");
					if (extractArguments(s, 3) != null) clause.getCondition().getNotEqualNames().addAll(extractArguments(s, 9));
				} else if (s.indexOf("equal(") != -1) {
					clause.getCondition().setType("CDTS");
					if (extractArguments(s, 2) != null) clause.getCondition().getEqualNames().addAll(extractArguments(s, 6));
				} else if (s.indexOf("null(") != -1) {
					clause.getCondition().setType("CDTS");
					if (extractArguments(s, 2) != null) clause.getCondition().getNullNames().addAll(extractArguments(s, 5));
				} else {
					clause.getCondition().setType("CDTC");
					parseConditionText(s, clause.getCondition());
				}
			}

			// Example: "id = #{id} and ${col} > 0" yields params [id] and the segments S "id = ?
			// and ", C "col", S " > 0".
			String s = (pos != -1) ? segment.substring(0, pos) : segment;
			parseSegments(replaceHashParams(s, clause.getParams()), clause.getSegments());
		}
	}

	/**
	 * The pattern has one group, so the inner loop runs once per match with group 0, the whole
	 * "${...}". Each appendReplacement goes into a fresh buffer, so each S segment holds only the
	 * text since the previous match. appendTail always adds a final S segment, which is "" for
	 * empty input. Exceptions are printed, and the list keeps whatever was already added.
	 */
	private static void parseSegments(String segment, List segments) {
		// 判断里面有没有${开头结尾的字符串
		String regex = "\\$\\{(.*?)\\}";
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(segment);
			
			while (m.find()) {
				for (int i = 0; i < m.groupCount(); i++) {
					String k = m.group(i).trim();

					SqlSegment s0 = new SqlSegment();
					StringBuffer sb0 = new StringBuffer();
					m.appendReplacement(sb0, "");
					s0.setType("S");
					s0.setText(sb0.toString());
					segments.add(s0);

					SqlSegment s1 = new SqlSegment();
					s1.setType("C");
					s1.setColumn(k.substring(k.indexOf("${") + 2, k.indexOf("}")).trim());
					segments.add(s1);
				}
			}

			SqlSegment s2 = new SqlSegment();
			StringBuffer sb2 = new StringBuffer();
			m.appendTail(sb2);
			s2.setType("S");
			s2.setText(sb2.toString());
			segments.add(s2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each #{name} becomes "?" and its name is added to params in order, so the parameter list
	 * matches the placeholders left to right. On an exception, the text built so far is returned.
	 */
	private static String replaceHashParams(String segment, List params) {
		StringBuffer sb = new StringBuffer(); 
		String regex = "\\#\\{(.*?)\\}";

		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(segment);

			while (m.find()) {
				for (int i = 0; i < m.groupCount(); i++) {
					String k = m.group(i).trim();

					SqlParam param = new SqlParam();
					param.setName(k.substring(k.indexOf("#{") + 2, k.indexOf("}")).trim());
					params.add(param);

					m.appendReplacement(sb, "?");
				}
			}

			m.appendTail(sb);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Example: "${a} > ${b}" sets sqlText to "a > b" and adds a, then b, to the variable names.
	 */
	private static void parseConditionText(String conditionText, FilterCondition condition) {
		String regex = "\\$\\{(.*?)\\}";

		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(conditionText);

			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				for (int i = 0; i < m.groupCount(); i++) {
					String k = m.group(i);
					String v = k.substring(k.indexOf("$" + "{") + 2, k.indexOf("}")).trim();

					m.appendReplacement(sb, v);
					condition.getVariableNames().add(v);
				}
			}

			m.appendTail(sb);
			String text = sb.toString();

			condition.setSqlText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when s has no ")". Otherwise it returns the comma-separated, trimmed pieces
	 * between pos and the first ")".
	 */
	private static List extractArguments(String segment, int pos) {
		int tail = segment.indexOf(")");
		if (tail == -1) return null;

		List list = new java.util.ArrayList();
		String s = segment.substring(pos, tail);
		String[] params = s.split(",");
		for (String param : params) {
			list.add(param.trim());
		}
		return list;
	}

	/**
	 * Returns a new, empty condition when "--" is present, and null for null text or text without
	 * it.
	 */
	private static FilterCondition createCondition(String segment) {
		if (segment != null) {
			int pos = segment.indexOf("--");
			if (pos != -1) {
				FilterCondition condition = new FilterCondition();
				return condition;
			}
		}
		return null;
	}

	/**
	 * Calls the helper steps in a fixed order: refresh, split, read the request parameters and
	 * JSON body, handle the AJAX request with a fresh JSON object, then handle the dynamic load.
	 */
	private static void handleRequest(HttpServletRequest request, HttpServletResponse response, IMISBaseDaoService daoService) {
		DynamicSqlHelper.refreshAll();
		String input = "input";
		DynamicSqlHelper.splitLines(input);
		DynamicSqlHelper.readParameters(request);
		DynamicSqlHelper.readJsonBody(request);

		JSONObject json = new JSONObject();
		DynamicSqlHelper.handleAjaxRequest(json, daoService);
		DynamicSqlHelper.handleDynamicLoad(request, response);
	}

	private static void loadSqlKey() {
		try {
			JSONObject json = new JSONObject();
			String vmCode = "SQL_KEY";
			DynamicSqlHelper.queryRows(vmCode, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
