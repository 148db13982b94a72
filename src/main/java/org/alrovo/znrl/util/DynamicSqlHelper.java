/*
 * Loads named SQL definitions and runs them as JSON queries for HTTP handlers. initDataSources, or
 * refreshAll later, reads active definitions from the config_sql table through the base pool. If
 * that yields nothing, it parses the classpath files named in an index file. Each definition is
 * registered with SqlConfigLoader; paged ones are wrapped in a row-range filter and paired with a
 * count statement. At request time buildResultRows joins the clauses whose conditions hold for the
 * JSON params, and executeQuery binds values by position and turns rows into JSON. Shared static
 * state lives in MISCommon's dataSources, sqlStatements and sqlColumns maps, so the base data
 * source must be stored before any query runs.
 */
package org.alrovo.znrl.util;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import oracle.sql.CLOB;

import org.alrovo.znrl.service.IMISBaseDaoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 动态加载SQL配置并执行查询的工具类<br>
 * 
 */
public class DynamicSqlHelper {

	private static final Logger logger = LoggerFactory.getLogger(DynamicSqlHelper.class);

	private static String sourceKey = null;
	/**
	 * parseSqlFile finds these markers with indexOf, so they open or close a block wherever they
	 * appear in a trimmed line, not only at its start.
	 */
	private static String confBeginMarker = "sql_conf_begin";
	private static String confEndMarker = "sql_conf_end";
	/**
	 * Milliseconds spent in executeQuery, from executing each statement to reading its last row,
	 * added up over all calls; nothing in this class resets it.
	 */
	private static long totalQueryTime = 0L;
	private static ScriptEngineManager engineManager;
	/**
	 * A single engine serves every CDTC condition, and each evaluation passes its own Bindings.
	 * getEngineByName returns null when no engine is registered under the name js.
	 */
	private static ScriptEngine jsEngine = null;
	
	static {
		engineManager = new ScriptEngineManager();
		jsEngine = engineManager.getEngineByName("js");
	}
	
	/**
	 * The index resource lists one file name per line, each taken relative to /resource/dbConfig/.
	 * Files are parsed in listed order into the one shared list, which lets duplicate keys be
	 * caught across files. An exception is printed and stops the loop, but entries already added
	 * stay in the list.
	 */
	private static void loadSqlFiles(List list){
		InputStream fis = null;
		try {
			String fileName = null;
			fis = DynamicSqlHelper.class.getResourceAsStream("/resource/dbConfig/dbconf-allFilesIndex.sql");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			while ((fileName = reader.readLine()) != null) {
				fileName = fileName.trim();
				parseSqlFile(fileName,list);
			}//end of while
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * 检查配置了分页的sql是否都配置了取总数的sql语句<br>
	 * 
	 * @return <br>
	 */
	private static boolean validatePageConfigs(List list) {
		// Checks every entry and keeps going after a failure, so all bad paged entries are
		// reported before it returns false.
		Iterator iter = list.iterator();
		Map configMap = null;
		String cntSql = null;
		String isPage = null;

		boolean bOk = true;
		while (iter.hasNext()) {
			configMap = (Map) iter.next();

			// 检查是否配置了分页sql语句
			// 如果配置了分页,则应当配置分页总数的sql语句
			isPage = (String) configMap.get("is_page");

			if ("Y".equalsIgnoreCase(isPage)) {
				cntSql = (String) configMap.get("sql_cnt_str");
				// The check is a case-insensitive substring test: a count SQL of "count(*) from t"
				// fails, and "SELECT count(*) from t" passes.
				if (cntSql == null || cntSql.toLowerCase().indexOf("select") < 0) {
					System.err.println(new StringBuilder().append(configMap.get("file"))
							.append(" ,line ").append(configMap.get("lineNum")).append(" ,sqlKey ").append(configMap.get("sql_key"))
							.append(" : isPage=Y,but sql_cnt_str is empty").toString());
					logger.error(new StringBuilder().append(configMap.get("file"))
							.append(" ,line ").append(configMap.get("lineNum")).append(" ,sqlKey ").append(configMap.get("sql_key"))
							.append(" : isPage=Y,but sql_cnt_str is empty").toString());
					bOk = false;
				}
			}
		}
		return bOk;
	}

	private static void initHook(){}
	
	/**
	 * 
	 * 根据sqlKey得到对应的map配置<br>
	 * 
	 * @param list
	 * @param sqlKey
	 * @return <br>
	 */
	private static Map findConfigByKey(List list, String sqlKey){
		// This is a linear scan with case-insensitive key matching. Only entries whose sql_state
		// is Y can match, so inactive entries never count as duplicates. sqlKey must be non-null
		// because equalsIgnoreCase is called on it, and the first match is returned.
		Iterator iter = list.iterator();
		Map configMap = null;
		while (iter.hasNext()) {
			configMap = (Map) iter.next();
			if(sqlKey.equalsIgnoreCase((String)configMap.get("sql_key")) && "Y".equalsIgnoreCase((String)configMap.get("sql_state"))){
				return configMap;
			}
		}
		return null;
	}
	/**
	 * 
	 * 解析sql文件，生成对应的map和对应的object<br>
	 * 
	 * @param fileName
	 * @return <br>
	 */
	private static List parseSqlFile(String fileName,List list) {
		// The file is read as a line-based state machine. A block opens at a line containing
		// sql_conf_begin and holds key:value header lines. A line starting with sql_str opens the
		// statement body, an optional sql_cnt_str line opens the count body, and a line containing
		// sql_conf_end closes the block.
		InputStream fis = null;
		// 返回的list是k,v结构
		try {
			fis = DynamicSqlHelper.class.getResourceAsStream("/resource/dbConfig/" + fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String readOneLine = null;
			long lineNum = 0;
			// 表明是否进入了单条配置块
			boolean inConfigBlock = false;
			// 表明是否进入了sql语句块
			boolean inSqlStrBlock = false;
			// 表明是否进入了 取分页数量的语句块
			boolean inSqlCntStrBlock = false;
			Map configMap = null;
			StringBuffer tempSql = null;
			while ((readOneLine = reader.readLine()) != null) {
				lineNum++;
				String tempStr = null;
				String[] keyValue = null;
				// Lines are trimmed before any test, so body SQL loses its indentation and each
				// line is stored followed by a single newline.
				readOneLine = readOneLine.trim();
				if (inConfigBlock && !inSqlStrBlock && !inSqlCntStrBlock) {
					tempStr = null;
					keyValue = new String[] { readOneLine };
					if (readOneLine.indexOf(":") != -1) {
						// Only the text between the first and second colon becomes the value. For
						// example, "sql_key: a:b" stores "a", and a line with no colon stores null
						// for a matching key.
						keyValue = readOneLine.split(":");
					}
					// Keys are matched with startsWith, so "sql_keyX: v" also sets sql_key. The
					// file and lineNum recorded here are used in duplicate and validation
					// messages.
					if (keyValue[0].startsWith("sql_key")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_key", tempStr);
						configMap.put("file", fileName);
						configMap.put("lineNum", String.valueOf(lineNum));
					}
					if (keyValue[0].startsWith("is_page")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("is_page", tempStr);
					}
					if (keyValue[0].startsWith("sql_version")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_version", tempStr);
					}
					if (keyValue[0].startsWith("sql_area")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_area", tempStr);
					}
					if (keyValue[0].startsWith("sql_function")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_function", tempStr);
					}
					if (keyValue[0].startsWith("sql_first_add_date")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_first_add_date", tempStr);
					}
					if (keyValue[0].startsWith("sql_last_change_date")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_last_change_date", tempStr);
					}
					if (keyValue[0].startsWith("sql_state")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("sql_state", tempStr);
					}
					if (keyValue[0].startsWith("data_source")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("data_source", tempStr);
					}
					if (keyValue[0].startsWith("special_def")) {
						tempStr = (keyValue.length > 1 && keyValue[1] != null) ? keyValue[1].trim() : null;
						configMap.put("special_def", tempStr);
					}
				}
				// 如果配置进入,并且sql语句块也进入则,tempSql加一行
				if (inConfigBlock && (inSqlStrBlock || inSqlCntStrBlock)) {
					// This runs before the flags below change, so the line that opens a body is
					// never appended. Any text after the marker is dropped: "sql_str: select 1"
					// contributes nothing to the SQL.
					if (!readOneLine.startsWith("sql_str") && !readOneLine.startsWith("sql_cnt_str")
							&& !readOneLine.startsWith("sql_conf_end")) {
						tempSql.append(readOneLine).append("\n");
					}
				}
				// 遇到sql_str,进入sql语句块
				if (inConfigBlock && readOneLine.startsWith("sql_str")) {
					// A second sql_str inside one block ends the whole process with exit status 1,
					// not just this file.
					if (inSqlStrBlock) {
						System.err.println(new StringBuilder().append("1异常配置,行数：").append(lineNum).toString());
						logger.error(new StringBuilder().append("1异常配置,行数：").append(lineNum).toString());
						System.exit(1);
					} else {
						inSqlStrBlock = true;
						tempSql = new StringBuffer();
					}// end of 检查语句块状态
				}

				if (inConfigBlock && readOneLine.startsWith("sql_cnt_str")) {
					if (inSqlCntStrBlock) {
						System.err.println(new StringBuilder().append("2异常配置,行数：").append(lineNum).toString());
						logger.error(new StringBuilder().append("2异常配置,行数：").append(lineNum).toString());
						System.exit(1);
					} else {
						// Switching to the count body stores the statement collected so far; the
						// count text is stored later, at the end marker.
						inSqlStrBlock = false;
						inSqlCntStrBlock = true;
						configMap.put("sql_str", tempSql.toString().trim());
						tempSql = new StringBuffer();
					}// end of 检查语句块状态
				}

				// Opening a block while one is still open exits the process. configMap starts
				// empty for each block.
				if (readOneLine.indexOf(confBeginMarker) != -1) {
					if (inConfigBlock) {
						System.err.println(new StringBuilder().append("3异常配置,行数：").append(lineNum).toString());
						logger.error(new StringBuilder().append("3异常配置,行数：").append(lineNum).toString());
						System.exit(1);
					} else {
						inConfigBlock = true;
						configMap = new HashMap();
					}// end of 检查语句块状态
				}// end of if readOneLine.indexOf


				if (readOneLine.indexOf(confEndMarker) != -1) {
					inConfigBlock = false;
					inSqlStrBlock = false;
					inSqlCntStrBlock = false;

					// The end marker needs a preceding sql_str line, because tempSql is only
					// created there. If no sql_cnt_str section came first, the buffer becomes
					// sql_str; otherwise it becomes sql_cnt_str.
					configMap.put(configMap.containsKey("sql_str") ? "sql_cnt_str" : "sql_str", tempSql.toString().trim());

					// Only entries with sql_state Y are kept. An active key already in the list,
					// from this file or an earlier one, exits the process. Other entries are only
					// printed and dropped.
					if ("Y".equalsIgnoreCase((String) configMap.get("sql_state"))) {
						Map duplicateCfg = null;
						if ((duplicateCfg=findConfigByKey(list, (String) configMap.get("sql_key"))) == null) {
							list.add(configMap);
						} else {
							System.err.println("重复的key [" + configMap.get("sql_key") + "]," + "[pos1:" +configMap.get("file")+" line "+configMap.get("lineNum") + "]," +"[pos2:" +duplicateCfg.get("file")+" line "+duplicateCfg.get("lineNum") + "]");
							logger.error("重复的key [" + configMap.get("sql_key") + "]," + "[pos1:" +configMap.get("file")+" line "+configMap.get("lineNum") + "]," +"[pos2:" +duplicateCfg.get("file")+" line "+duplicateCfg.get("lineNum") + "]");
							System.exit(1);
						}
					} else {
						System.err.println(new StringBuilder().append(configMap.get("file"))
								.append(" ,line ").append(configMap.get("lineNum")).append(" ,sqlKey ").append(configMap.get("sql_key"))
								.append(" : sql_state is ").append(configMap.get("sql_state")).toString());
					}

					tempSql = null;
				}// end of read one line
			}// end while
		} catch (Exception e) {
			// Exceptions are swallowed, so blocks already added from this file stay registered.
			e.printStackTrace();
		} finally {
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Null is returned only when closing the stream fails; otherwise the caller's
					// list comes back.
					return null;
				}
			}
		}
		return list;
	}

	public static void refreshAll(){

		// Cached column lists are cleared along with statements, because executeQuery reuses
		// cached columns by statement id.
		MISCommon.sqlStatements.clear();
		MISCommon.sqlColumns.clear();

		String sqlKey = "common.queryConfigSqls";
		// The bootstrap statement is registered before querySql runs. Rows are read as lowercase
		// column-name maps, so config_sql needs columns named sql_key, sql_str, sql_cnt_str,
		// is_page, data_source and special_def for registration to find them.
		String initSql = "select a.* from config_sql a where a.sql_state = 'N'";

		logger.error("refreshAll key="+sqlKey);

		List sqlLines = splitLines(initSql);
		if(sqlLines.size()>0){
			SqlConfigLoader.registerStatement(sqlKey, null, sqlLines, false, null);
		}else{
			logger.error("sqlExecuteInit err is {}",sqlKey);
			System.out.println("sqlExecuteInit err:"+sqlKey);
		}

		// querySql returns an empty list on any error, so a failed database read also falls back
		// to the files.
		List sqlConfigs = querySql(initSql, null);

		if (sqlConfigs.size() <= 0) {
			System.err.println("no sql config in database,from file !");
			logger.error("no sql config in database,from file !");
			sqlConfigs = new ArrayList();
			loadSqlFiles(sqlConfigs);
		}

		/**
		 * 更新全部注册的query语句
		 */
		Iterator iter = sqlConfigs.iterator();
		Map map = null;

		while (iter.hasNext()) {
			map = (Map) iter.next();
			// A paged entry registers its wrapped query and its count query under the same key.
			if ("Y".equalsIgnoreCase((String)map.get("is_page"))) {
				registerQuery(map, true);
				registerCountQuery(map);
			} else {
				registerQuery(map, false);
			}
		}

		System.err.println("sql refresh succ !");
		logger.error("sql refresh succ !");
	}

	public static void initDataSources(DruidDataSource baseDs){
		// This must be stored first, because querySql and every default connection look up this
		// name.
		MISCommon.dataSources.put("BASE_DATA_SOURCE", baseDs);
		
		String sqlKey = "common.queryConfigSqls";
		String initSql = "select a.* from config_sql a where a.sql_state = 'N'";
		List sqlLines = splitLines(initSql);
		if(sqlLines.size()>0){
			SqlConfigLoader.registerStatement(sqlKey, null, sqlLines, false, null);
		}else{
			logger.error("sqlExecuteInit err is {}",sqlKey);
			System.out.println("sqlExecuteInit err:"+sqlKey);
		}
		
		// These steps are the same as in refreshAll. Registration failures here are printed so
		// that data-source setup below still runs.
		List sqlConfigs = null;
		try {
			sqlConfigs = querySql(initSql, null);
			
			if (sqlConfigs.size() <= 0) {
	        	System.err.println("no sql config in database,from file !");
	        	logger.error("no sql config in database,from file !");
				sqlConfigs = new ArrayList();
	        	loadSqlFiles(sqlConfigs);
	        }
			

			/**
			 * 更新全部注册的query语句
			 */
			Iterator iter = sqlConfigs.iterator();
			Map map = null;

			while (iter.hasNext()) {
				map = (Map) iter.next();
				if ("Y".equalsIgnoreCase((String)map.get("is_page"))) {
					registerQuery(map, true);
					registerCountQuery(map);
				} else {
					registerQuery(map, false);
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		
		// Each row of the join becomes one Druid pool stored under its logic_data_source name. A
		// row named BASE_DATA_SOURCE would replace the base pool.
		initSql = "select a.logic_data_source,b.* from logic_data_source a , phy_druid_data_source b where a.phy_data_source = b.phy_data_source and a.state = 'N'";
		List dataSource = querySql(initSql, null);
		for(Iterator ir = dataSource.iterator();ir.hasNext();){
			Map configMap = (Map)ir.next();
			Properties props = new Properties();
		    try {
		    	// Values arrive as strings, with SQL NULL turned into "". A column missing from
		    	// the result gives null, which Properties rejects with an exception; the catch
		    	// then skips only that data source.
		    	props.put("driverClassName", 		 configMap.get("driver_classname"));
		    	props.put("url", 			 configMap.get("db_url"));
		    	props.put("username", 		 configMap.get("db_username"));
		    	props.put("password", 		 configMap.get("db_password"));
		    	props.put("filters", 		 configMap.get("db_filters"));
		    	props.put("initialSize", 		 configMap.get("initial_size"));
		    	props.put("maxActive", 		 configMap.get("max_active"));
		    	props.put("maxWait", 		 configMap.get("max_wait"));
		    	props.put("timeBetweenEvictionRunsMillis", 		 configMap.get("time_eviction_runs_millis"));
		    	props.put("minEvictableIdleTimeMillis", 		 configMap.get("min_evictable_idle_time_millis"));
		    	props.put("testWhileIdle", 		 configMap.get("test_while_idle"));
		    	props.put("testOnBorrow", 		 configMap.get("test_on_borrow"));
		    	props.put("testOnReturn", 		 configMap.get("test_on_return"));
		    	props.put("poolPreparedStatements", 		 configMap.get("pool_prepared_statements"));
		    	props.put("maxPoolPreparedStatementPerConnectionSize", 		 configMap.get("max_pool_prestat_perconn_size"));
		    	props.put("validationQuery", 		 configMap.get("validation_query"));
		    	DruidDataSource ds = (DruidDataSource)DruidDataSourceFactory.createDataSource(props);
		    	
		    	MISCommon.dataSources.put((String) configMap.get("logic_data_source"), ds);
		    }catch (Exception ex) {
				ex.printStackTrace();			
			}
		    
			
		}
	}
	
	private static void registerQuery(Map configMap, boolean isPage) {
		// sql_str must be non-null, since splitLines reads it directly.
		String sqlStr = (String) configMap.get("sql_str");
		String sqlKey = (String) configMap.get("sql_key");
		String dataSource = (String) configMap.get("data_source");
		String specialDef = (String)configMap.get("special_def");
		if (isPage) {
			// For example, "select ... from x" becomes "select * from ( \n select ... from x\n )t
			// where t.rownumber between #{beginRowIndex} and #{endRowIndex}". The inner query must
			// therefore expose a column named rownumber, and the caller must supply the
			// beginRowIndex and endRowIndex params that handleAjaxRequest computes.
			sqlStr = new StringBuilder().append("select * from ( \n").append(sqlStr)
					.append("\n )t where t.rownumber between #{beginRowIndex} and #{endRowIndex}").toString();
		}
		List sqlLines = splitLines(sqlStr);
		// An empty string yields zero lines, so such an entry is silently not registered.
		if(sqlLines.size()>0){
			SqlConfigLoader.registerStatement(sqlKey, dataSource, sqlLines, false, specialDef);
		}
	}
	private static void registerCountQuery(Map configMap) {
		String sqlStr = (String) configMap.get("sql_cnt_str");
		String sqlKey = (String) configMap.get("sql_key");
		String dataSource = (String) configMap.get("data_source");
		String specialDef = (String)configMap.get("special_def");

		List sqlLines = splitLines(sqlStr);
		if(sqlLines.size()>0){
			// The true flag marks this as the count form of the key; buildResultRows later reads
			// it through getCountStatement.
			SqlConfigLoader.registerStatement(sqlKey, dataSource, sqlLines, true, specialDef);
		}
	}

	public static JSONObject queryRows(String sqlKey, JSONObject params) {
		JSONObject rows = new JSONObject();

		// The key must be registered, since a missing statement leads to a NullPointerException on
		// isPaged.
		SqlStatement sqlStmt = SqlConfigLoader.getStatement(sqlKey);
		JSONArray sqlResultRows = buildResultRows(sqlStmt, params, false);

		if (sqlStmt.isPaged()) {
			rows.put("rows", sqlResultRows);
		} else {
			rows.put("rows", sqlResultRows);
		}

		if (sqlStmt.isPaged()) {
			//获取一共有多少条记录
			JSONArray totalRows = buildResultRows(sqlStmt, params, true);
			rows.put("total", totalRows.getString(0));
		}

		return rows;
	}

	private static JSONArray buildResultRows(SqlStatement sqlStmt,
			JSONObject params, boolean isTotal) {
		// 初始化sql的可接受的参数项(只包括表达式中用到的项,不包括传入的多余项)
		List eligibleVarNames = new ArrayList();

		// The SQL text is rebuilt on every call from the clauses whose conditions hold, so the
		// same key can produce different statements for different params.
		StringBuffer sql = new StringBuffer();
		List clauses = null;
		if(isTotal){
			clauses = sqlStmt.getCountStatement().getClauses();
		}else{
			clauses = sqlStmt.getClauses();
		}
		SqlClause oneClause = null;
		for (Iterator ite = clauses.iterator(); ite.hasNext();) {
			oneClause  = (SqlClause) ite.next();
			// Parameter names are collected in clause order. executeQuery binds name 0 to
			// placeholder 1, name 1 to placeholder 2 and so on, so this order must match the
			// placeholders in the assembled text.
			if (checkCondition(oneClause, params)) {
				// 记录可接受的参数项
				for (Iterator iterT = oneClause.getParams().iterator(); iterT.hasNext();) {
					eligibleVarNames.add(((SqlParam) iterT.next()).getName());
				}
				// 将可接受的语句片段接进sql内
				List tempSegments = oneClause.getSegments();
				for (Iterator iterator = tempSegments.iterator(); iterator.hasNext();) {
					SqlSegment seg = (SqlSegment) iterator.next();
					// S segments are copied verbatim. A C segment is replaced by the value of the
					// param named by its column, and a C segment whose param is absent adds
					// nothing.
					if ("S".equalsIgnoreCase(seg.getType())) {
						sql.append(seg.getText());
					} else if ("C".equalsIgnoreCase(seg.getType())) {
						if (params.has( seg.getColumn())) {
							String column = params.getString( seg.getColumn());
							// 只接受列名,不接受sql片段
							if (!column.matches("[\\w.$#]+")) {
								throw sneakyThrow(new Exception(new StringBuilder().append("not a column name:").append(seg.getColumn()).append("=").append(column).toString()));
							}
							sql.append(column);
						}
					}
				}
			}// end of if (checkCondition(oneClause, params))

			// A space follows every clause, including skipped ones, so adjacent clause texts never
			// run together.
			sql.append(" ");
		}// end of for

		return executeQuery(sqlStmt, sql.toString(), eligibleVarNames, params, isTotal);
	}

	private static DruidPooledConnection getConnection(String dataSource) throws SQLException {
		DruidPooledConnection conn =null;
		// A null or empty name falls back to the base pool. An unregistered name returns null, and
		// the caller's prepareStatement then fails.
		if(dataSource==null || dataSource.length()<=0){
			dataSource = "BASE_DATA_SOURCE";
		}
		if(MISCommon.dataSources.get(dataSource)!=null){
			conn= MISCommon.dataSources.get(dataSource).getConnection();
		}
		
		return conn;
	}

	private static CLOB toOracleClob(Clob clob) {
		// Druid wraps driver CLOBs in a proxy, so the raw object is unwrapped before the cast. A
		// null Clob passes through as null, which callers test for.
		if (clob instanceof ClobProxyImpl) {
			ClobProxyImpl cp = (ClobProxyImpl) clob;
			return (CLOB) cp.getRawClob();
		}
		return (CLOB) clob;
	}
	


	/**
	 * This always uses the base pool. Each row becomes a map from lowercase column name to a
	 * string value, with SQL NULL or a null CLOB stored as "". Errors are printed and the rows
	 * read so far are returned, possibly none.
	 */
	private static List querySql(String sql, String[] params) {
		List rows = new ArrayList();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = getConnection("BASE_DATA_SOURCE");
			
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();

			Vector columnList = new Vector();
			Vector columnTypes = new Vector();
			// Column names and types are read once from the metadata, then reused for every row.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				columnList.add(rsmd.getColumnName(i).toLowerCase());
				columnTypes.add(new Integer(rsmd.getColumnType(i)));
			}
			while (rs.next()) {
				Map configMap = new HashMap();
				for (int i = 0; i < columnList.size(); i++) {
					Object one = null;
					if (((Integer) columnTypes.get(i)).intValue() == Types.CLOB) {
						CLOB tempClob = toOracleClob(rs.getClob(i+1));
						if (tempClob != null) {
							// The whole CLOB is read in one call; its length is cast to int.
							String str = tempClob.getSubString(1, (int) tempClob.length());
							configMap.put(((String) columnList.get(i)).toLowerCase(), str);
						} else {
							configMap.put(((String) columnList.get(i)).toLowerCase(),"");
						}
					} else {
						one = rs.getObject(i + 1);
						if (one != null) {
							configMap.put(((String) columnList.get(i)).toLowerCase(), one.toString());
						} else {
							configMap.put(((String) columnList.get(i)).toLowerCase(), "");
						}
					}

				}

				rows.add(configMap);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return rows;
	}

	private static JSONArray executeQuery(SqlStatement sqlStmt,String sql, List params, JSONObject pval, boolean isTotal) {
		JSONArray returnList = new JSONArray();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		Vector columns = null;
		try {
			conn = getConnection(sqlStmt.getDataSource());
			
			logger.debug("sqlkey={},sql={}",sqlStmt.getId(),sql);
			logger.debug("param={}",pval);
			
			pstmt = conn.prepareStatement(sql);

			// Every collected name is bound as a string. A name absent from pval binds SQL NULL,
			// so placeholder positions never shift.
			for (int i = 0; i < params.size(); i++) {
				if (pval.has((String)params.get(i))) {
					pstmt.setString(i+1, pval.getString((String)params.get(i)));
				} else {
					pstmt.setString(i+1, null);
				}
			}
			
			long sTime =System.currentTimeMillis();
			rs = pstmt.executeQuery();

			// Column metadata is cached by statement id on the first non-count run and reused
			// afterwards, even if later params produce different clause text. refreshAll clears
			// the cache.
			if (!isTotal) {
				if (MISCommon.sqlColumns.get(sqlStmt.getId())
						== null || MISCommon.sqlColumns.get(sqlStmt.getId()).size()<= 0) {
					ResultSetMetaData rsmd = rs.getMetaData();
					columns = new Vector();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						NamedPosition column = new NamedPosition();
						column.setName(rsmd.getColumnName(i).toLowerCase());
						column.setType(rsmd.getColumnType(i));
						columns.add(column);
					}
					MISCommon.sqlColumns.put(sqlStmt.getId(), columns);
				} else {
					columns =MISCommon.sqlColumns.get(sqlStmt.getId());
				}
			}
			while (rs.next()) {
				Object one = null;
				if (!isTotal) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < columns.size(); i++) {
						String fname = ((NamedPosition) columns.get(i)).getName();

						int type = ((NamedPosition) columns.get(i)).getType();
						// Dates and timestamps are formatted with MISCommon.DATE_FORMAT, and null
						// values become "".
						if (type == Types.DATE || type == Types.TIMESTAMP) {
							one = rs.getTimestamp(i + 1);
							if (one != null) {
								row.put(fname,MISCommon.DATE_FORMAT.format((Timestamp)one));
							}else{
								row.put(fname,"");
							}
						} else if (type == Types.NUMERIC) {//数字
							// The marker is matched with its surrounding commas. A type string
							// containing ",number_char," yields a float, while one holding only
							// "number_char" keeps the string form.
							if(sqlStmt.getType()!=null && sqlStmt.getType().indexOf(",number_char,")!=-1){
								row.put(fname,rs.getFloat(i + 1));
							}else{
								one = rs.getObject(i + 1);
								if (one != null) {
									row.put(fname,one.toString());
								}else{
									row.put(fname,"");
								}
							}
						} else if (type == Types.CLOB) {
							CLOB tempClob = toOracleClob(rs.getClob(i + 1));
							String str = "";
							if (tempClob != null) {
								str = tempClob.getSubString(1, (int) tempClob.length());
							}

							if (tempClob != null) {
								row.put(fname, str);
							} else {
								row.put(fname, "");
							}
						} else {
							one = rs.getObject(i + 1);
							if (one != null) {
								row.put(fname, one.toString());
							} else {
								row.put(fname, "");
							}
						}
					}

					returnList.add(row);
				} else {
					// In count mode, each row contributes its first column as a string, and column
					// metadata is never read.
					one = rs.getString(1);
					returnList.add(one);
				}

			}
			long lused=(System.currentTimeMillis()-sTime);
			DynamicSqlHelper.totalQueryTime += lused;

		} catch (Exception ex) {
			ex.printStackTrace();
			// The original exception is rethrown unchanged, even if checked, after the finally
			// block closes the result set, statement and connection.
			throw sneakyThrow(ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return returnList;
	}



	private static boolean checkCondition(SqlClause oneClause,
			JSONObject params) {
		// A clause is kept unless its condition rules it out, and condition types other than CDTS
		// and CDTC always keep it. getCondition must not return null.
		boolean satisfied = true;
		
		FilterCondition cond = oneClause.getCondition();
		
		// 判断表达式是否满足条件,空值判断
		if ("CDTS".equalsIgnoreCase(cond.getType())) {
			// Only the first non-empty list is checked. Null names take precedence over not-null
			// names, and the equal and not-equal lists leave the clause kept. With null names, the
			// clause is dropped as soon as any listed name is present in params.
			if (cond.getNullNames().size() > 0) {
				Iterator iter = cond.getNullNames().iterator();
				String tempStr = null;
				while (iter.hasNext()) {
					tempStr = (String) iter.next();
					if (params.has(tempStr) && params.getString(tempStr) != null) {
						satisfied = false;
						break;
					}// end of if
				}// end of while
			} else if (cond.getNotNullNames().size() > 0) {
				Iterator iter = cond.getNotNullNames().iterator();
				String tempStr = null;
				while (iter.hasNext()) {
					tempStr = (String) iter.next();
					if (!params.has(tempStr) || params.getString(tempStr) == null) {
						satisfied = false;
						break;
					}// end of if
				}// end of while
			} else if (cond.getEqualNames().size() > 0) {

			} else if (cond.getNotEqualNames().size() > 0) {

			}
		} else if ("CDTC".equalsIgnoreCase(cond.getType())) {//表达式
			String tempStr = null;
			String v = null;
		
			try {
				tempStr = cond.getSqlText();
				// 参数值作为脚本变量传入,不拼进脚本
				Bindings vars = jsEngine.createBindings();
				for (Iterator iter = cond.getVariableNames().iterator(); iter.hasNext();) {
					v = (String) iter.next();

					String pVal = params.has(v) ? params.getString(v) : null;
					vars.put(v, pVal);
				}
				
				Object obj = jsEngine.eval(tempStr, vars);
				//判断表达式执行结果
				if(obj!=null && obj instanceof Boolean){
					Boolean bRes = (Boolean)obj;
					if(!bRes.booleanValue()){
						satisfied = false;
					}
				}else{
					throw sneakyThrow(new Exception("condition judgment err,cond="+tempStr+",return is not Boolean!"));
				}	
			}catch(ScriptException ex){
				ex.printStackTrace();
				throw sneakyThrow(new Exception("condition judgment err,cond="+tempStr+",err:"+ex.getMessage(),ex));
		   }

		}// end of if ("CDTC".equalsIgnoreCase(cond.getType()))

		return satisfied;
	}

	/**
	 * 抛出受检异常而无需在方法上声明
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions escape
		// without being declared. The return type lets callers write throw sneakyThrow(...), but
		// the method never returns.
		throw (T) thrown;
	}

	private static String replaceParam(String tempStr, String variableStr,String variableVal) {
		if(tempStr!=null){
		   if(variableVal==null){
			   // The first character of variableStr is escaped and a word boundary is added. For
			   // example, "$name" becomes the pattern \$name\b, which matches "$name" but not
			   // "$names". A null value is written as the literal null.
			   tempStr = tempStr.replaceAll(new StringBuilder().append("\\").append(variableStr).append("\\b").toString(), "null");
		   }else{
			   // quoteReplacement keeps any $ or \ in the value literal instead of reading them as
			   // group references.
			   tempStr = tempStr.replaceAll(new StringBuilder().append("\\").append(variableStr).append("\\b").toString(), Matcher.quoteReplacement(variableVal));
		   }
		}
		return tempStr;
	}

	private static void cleanupHook(){
	}

	public static JSONObject readJsonBody(HttpServletRequest req) {
		BufferedReader in = null;
		InputStreamReader pin = null;
		StringBuilder jsonStr = new StringBuilder();
		JSONObject jsonParam = new JSONObject();
		try {
			// The body is decoded as UTF-8 and its lines are joined with no separator before
			// parsing. On an IOException, the empty object created above is returned.
			pin = new InputStreamReader(req.getInputStream(), "utf-8");
			in = new BufferedReader(pin);
			String one = null;
			while ((one = in.readLine()) != null) {
				jsonStr.append(one);
			}
			jsonParam = JSONObject.fromObject(jsonStr.toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			try {
				if (pin != null) {
					pin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return jsonParam;
	}

	public static JSONObject readParameters(HttpServletRequest req) {
		Enumeration<String> names = req.getParameterNames();
		String name = null;
		String[] values = null;
		JSONObject paramVals = new JSONObject();
		// Only the first value of a repeated parameter is kept: ?a=1&a=2 gives a:"1".
		while (names != null && names.hasMoreElements()) {
			name = names.nextElement();
			values = req.getParameterValues(name);
			if(values!=null && values.length>0){
				paramVals.put(name, values[0]);
			}
		}

		return paramVals;
	}

	public static List splitLines(String sqltext) {
		List lines = new ArrayList();

		String c = null;
		BufferedReader bis = null;
		InputStreamReader bucr = null;
		ByteArrayInputStream bais = null;
		try {
			// The default charset is used for both encoding and decoding, so the text survives the
			// round trip. Text must be non-null. For example, "select 1\n  from t" gives ["select
			// 1","from t"], and blank lines stay as empty strings.
			bais = new ByteArrayInputStream(sqltext.getBytes());
			bucr = new InputStreamReader(bais);
			bis = new BufferedReader(bucr);
			while ((c = bis.readLine()) != null) {
				lines.add(c.trim());
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bucr != null) {
				try {
					bucr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return lines;
	}
	
	/**
	 * 
	 * ajax请求处理<br>
	 * @param jsonParam
	 * @param daoService
	 * @return
	 * <br>
	 */
	public static JSONObject handleAjaxRequest(JSONObject jsonParam, IMISBaseDaoService daoService) {
		// Every error path returns genRetJson with code "1"; success returns whatever
		// daoService.query produces.
		JSONObject jsonRet = new JSONObject();
		
		logger.debug(new StringBuilder().append("ajax param:").append(jsonParam.toString()).toString());
		
		//没有businessCode,报错
		if(!jsonParam.has("businessCode")){
			//ajax的请求需要含有表示请求类型的businessCode
			return MISCommon.genRetJson(jsonRet, "1", "not find key :[businessCode] in params!");
		}else{
			String businessCode = jsonParam.getString("businessCode");
			SqlStatement sqlStmt = SqlConfigLoader.getStatement(businessCode);
			if(sqlStmt==null){
				return MISCommon.genRetJson(jsonRet, "1", new StringBuilder().append("not find businessCode:").append(businessCode).toString());
			}else{
				if(sqlStmt.isPaged()){
					if(!jsonParam.has("rows") || !jsonParam.has("page")){
						return MISCommon.genRetJson(jsonRet, "1", "not find rows or page param!");
					}else{
						// page is 1-based, and the range is inclusive: page 3 with rows 10 gives
						// begin 21 and end 30. Both values are stored as strings to match how
						// executeQuery binds every param.
						int page = jsonParam.getInt("page");
						int rows = jsonParam.getInt("rows");
						int start = (page-1)*rows+1;
						int end   = page*rows;
						jsonParam.put("beginRowIndex", String.valueOf(start));
						jsonParam.put("endRowIndex", String.valueOf(end));
					}
				}
				//获取查询数据
				try{
					// Query failures are caught here and reported in the response instead of being
					// propagated.
					jsonRet = daoService.query(businessCode,jsonParam);
				}catch(Exception ex){
					ex.printStackTrace();
					return MISCommon.genRetJson(jsonRet, "1", new StringBuilder().append("businessCode:").append(businessCode).append(",exe err:").append(ex.getMessage()).toString());
				}
			}
		}
	
		return jsonRet;
	}
	
	/**
	 * 
	 * 加载sql<br>
	 * @param request
	 * @param response
	 * @return
	 * <br>
	 */
	public static JSONObject handleDynamicLoad(HttpServletRequest request, HttpServletResponse response) {
		
		JSONObject jsonParam = readJsonBody(request);
		
		
		// The buffer size is only logged; it has no effect on the result.
		int i = response.getBufferSize();
		logger.debug(new StringBuilder().append("i").append(i).toString());
		JSONObject jsonRet = new JSONObject();
		
		if(jsonParam.containsKey("dynamicLoadSqlType")){
			// Only "all" triggers a reload. That reload re-registers statements but does not
			// rebuild data sources.
			if("listSqlKey".equalsIgnoreCase(jsonParam.getString("dynamicLoadSqlType"))){
				return MISCommon.genRetJson(jsonRet, "1", "this dynamicLoadSqlType is not accepted for the moment");
			}else if("all".equalsIgnoreCase(jsonParam.getString("dynamicLoadSqlType"))){
				//更新所有加载类型
				try {
					DynamicSqlHelper.refreshAll();
					logger.error("dynamicLoadSql all succ!");
					return MISCommon.genRetJson(jsonRet, "0", "dynamicLoadSql succ");
				} catch (Throwable ex) {
					ex.printStackTrace();
					logger.error("dynamicLoadSql all error!");
				    return MISCommon.genRetJson(jsonRet, "1", "dynamicLoadSql error!");
				}
			}else{
				return MISCommon.genRetJson(jsonRet, "1", "this dynamicLoadSqlType is not accepted for the moment");
			}
		}else{
			return MISCommon.genRetJson(jsonRet, "1", "error request!");
		}
	}


}
