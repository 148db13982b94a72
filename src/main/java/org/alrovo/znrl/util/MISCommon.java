/*
 * Keeps the state that every request shares in static, thread-safe maps: statements and their
 * result columns keyed by sql_key, and connection pools keyed by logical data-source name. It also
 * offers two helpers, one that writes the resCode/resMsg pair into an answer and one that reads
 * the logged-in user of the current request.
 */
package org.alrovo.znrl.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 
 * 公共数据与方法:已注册的sql语句、列描述、数据源<br>
 * 
 */
public class MISCommon {

	// sql_key -> SqlStatement
	public static Map<String, SqlStatement> sqlStatements = new ConcurrentHashMap<String, SqlStatement>();

	// sql_key -> 查询结果列描述(NamedPosition)
	public static Map<String, Vector> sqlColumns = new ConcurrentHashMap<String, Vector>();

	// 逻辑数据源名 -> 连接池
	public static Map<String, DruidDataSource> dataSources = new ConcurrentHashMap<String, DruidDataSource>();

	/**
	 * 24-hour pattern, so 9:30 in the evening prints as 2025-03-01 21:30:00.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Writes into the caller's own object and returns that same object, so a second call replaces
	 * the earlier code and message; the tests read "0" as success and "1" as failure.
	 */
	public static JSONObject genRetJson(JSONObject ret, String code, String msg) {
		ret.put("resCode", code);
		ret.put("resMsg", msg);
		return ret;
	}

	// 当前请求的登录用户,请求之外或未登录时为null
	public static String getOpId() {
		// The attributes are bound to the current thread and are null outside a request; null
		// fails instanceof, so one check covers both that case and non-servlet attributes.
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if (!(attrs instanceof ServletRequestAttributes)) {
			return null;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attrs).getRequest();
		// Null when the request carries no authenticated user.
		return request.getRemoteUser();
	}
}
