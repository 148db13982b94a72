/*
 * Loads the Druid data source bean named "dataSource" from the Spring root web context at startup
 * and passes it to DynamicSqlHelper.initDataSources. A failure is printed and rethrown as
 * ServletException, so the container treats the servlet as unavailable. Unlike DataSourceServlet,
 * its methods can be overridden, and deployFlow is an empty protected hook. GET and POST both
 * re-run init.
 */
package org.alrovo.znrl.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class InitServlet extends HttpServlet {
	private static final long serialVersionUID = 2513433858847629243L;
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void init() throws ServletException {
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		try {
			// 加载数据源
			DruidDataSource dataSource = (DruidDataSource) wac.getBean("dataSource");
			DynamicSqlHelper.initDataSources(dataSource);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	protected void deployFlow() {
	}

	/**
	 * Each GET repeats the data source handoff; doPost routes here as well.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		init();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
