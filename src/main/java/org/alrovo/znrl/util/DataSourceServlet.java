/*
 * Wires the pooled data source into the SQL helper when the servlet starts. The Spring root web
 * context supplies a bean named "dataSource", which is cast to a Druid pool and handed to
 * DynamicSqlHelper.initDataSources. A failure is printed and rethrown unchecked. Each GET or POST
 * runs the same initialisation again.
 */
package org.alrovo.znrl.util;

import com.alibaba.druid.pool.DruidDataSource;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public final class DataSourceServlet extends HttpServlet {
	private static final long serialVersionUID = 2513433858847629243L;
	private Logger logger;

	public DataSourceServlet() {
		logger = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * The no-argument init is what the servlet container's init(ServletConfig) calls. If no root
	 * web context is registered, wac is null and the getBean call fails inside the try, so that
	 * case also surfaces as IllegalStateException.
	 */
	public final void init() {
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		try {
			// 加载数据源
			DruidDataSource dataSource = (DruidDataSource) wac.getBean("dataSource");
			DynamicSqlHelper.initDataSources(dataSource);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	private static void deployFlow() {
	}
	
	/**
	 * Every request re-runs init, so hitting the servlet hands the data source to the helper
	 * again.
	 */
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) {
		init();
	}

	protected final void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGet(request, response);
	}
}
