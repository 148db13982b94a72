/*
 * Routes parsed request JSON by its "public" object: to the contract service, or to one of three
 * stored procedures in business_core_pck. Each procedure call takes a pooled Druid connection with
 * auto-commit off and sends the full request JSON text plus the value of MISCommon.getOpId(). It
 * reads status code and message out parameters, then commits and parses the output only when the
 * code is "0", and otherwise rolls back. The statement and connection are closed in finally on
 * every path. Output CLOBs are unwrapped from Druid's proxy to Oracle's CLOB before reading.
 */
package org.alrovo.znrl.service.impl;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import net.sf.json.JSONObject;

import oracle.sql.CLOB;

import org.alrovo.znrl.service.IMISCommonService;
import org.alrovo.znrl.service.IMISContractService;
import org.alrovo.znrl.util.MISCommon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("misCommonService")
public class MISCommonService implements IMISCommonService {
	
	/**
	 * Target of type "business" with mainBranch "contract".
	 */
	@Autowired
	public IMISContractService misContractService;
	
	/**
	 * Source of the connection for each stored procedure call.
	 */
	@Autowired
    public DruidDataSource dataSource;
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public JSONObject processCommonRequest(JSONObject json) {
		JSONObject ret=new JSONObject();
		JSONObject publicJson=new JSONObject();
		logger.debug(new StringBuilder("commonRequest reqParam:").append(json.toString()).toString());
		String mainBranch=null;
		String prcType=null;
		String invokePkgName=null;
		// A missing "public" leaves an empty object, so every later field stays null and the first
		// check below fails.
		if(json.has("public")){
			publicJson=json.getJSONObject("public");
		}
		if(publicJson.has("type")){
			prcType=publicJson.getString("type");
		}
		if(publicJson.has("mainBranch")){
			mainBranch=publicJson.getString("mainBranch");
		}
		if(publicJson.has("InvokePkgName")){
			invokePkgName=publicJson.getString("InvokePkgName");
		}
		// invokePkgName is read only for this check; passing it alone satisfies the check, but
		// with type "business" the null mainBranch then ends as "not matched".
		if(mainBranch==null&&invokePkgName==null){
			return MISCommon.genRetJson(ret, "1", "mainBranch,invokePkgName is both null!");
		}
		if(prcType==null){
			return MISCommon.genRetJson(ret, "1", "prcType is null!");
		}
		// type is matched ignoring case, e.g. "NormalPrc" goes to misChange, but mainBranch must
		// be exactly "contract". A null mainBranch is mapped to "" because a switch on a null
		// String throws NullPointerException.
		if("business".equalsIgnoreCase(prcType)){
			switch (mainBranch == null ? "" : mainBranch) {
			case "contract":
				return misContractService.processMISContractService(publicJson, json);
			default:
				break;
			}
			
			return MISCommon.genRetJson(ret, "1", "not matched business service !");
		}else if("complexPrc".equalsIgnoreCase(prcType)){
			// The full request, "public" included, is sent to the procedure as text.
			return misChangeComp(json);
		}else if("complexPrcClob".equalsIgnoreCase(prcType)){
			return misChangeCompClob(json);
		}else if("normalPrc".equalsIgnoreCase(prcType)){
			return  misChange(json);
		}else{
			return MISCommon.genRetJson(ret, "1", "not matched prcType !");
		}
	}
	
	public JSONObject misChangeComp(JSONObject json) {
		JSONObject obj = new JSONObject();
		CallableStatement callableStatement = null;
		CLOB clob = null;
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			if (conn == null) {
				return MISCommon.genRetJson(obj, "1", "get conn is null!");
			}
			// With auto-commit off, the procedure's changes stay pending until the status code
			// decides between commit and rollback below.
			conn.setAutoCommit(false);
			callableStatement = conn
					.prepareCall("{call business_core_pck.processComp(?,?,?,?,?)}");
			callableStatement.setString(1, json.toString());
			// Out parameters must be registered before execute: 2 is the result CLOB, 3 the status
			// code and 4 the message.
			callableStatement.registerOutParameter(2, Types.CLOB);
			callableStatement.registerOutParameter(3, Types.VARCHAR);
			callableStatement.registerOutParameter(4, Types.VARCHAR);
			callableStatement.setString(5, MISCommon.getOpId());
			callableStatement.execute();
			String resCode = callableStatement.getString(3);
			String resMsg = callableStatement.getString(4);
			if ("0".equalsIgnoreCase(resCode)) {
				// JDBC CLOB positions start at 1, so getSubString(1, length) reads the whole
				// value; the length is cast to int.
				clob = getOracleClob(callableStatement.getClob(2));
				String strClob = clob.getSubString(1, (int) clob.length());
				conn.commit();
				// The result is read and parsed before the connection closes in finally, since the
				// CLOB is read through the open connection.
				return JSONObject.fromObject(strClob);
			} else {
				conn.rollback();
				return MISCommon.genRetJson(obj, "1", resMsg);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return MISCommon.genRetJson(obj, "1", e.getMessage());
		} finally {
			if (callableStatement != null) {
				try {
					callableStatement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
	
	/**
	 * Like misChangeComp, but "paramClob" travels as its own parameter and two CLOBs come back.
	 */
	public JSONObject misChangeCompClob(JSONObject json) {
		JSONObject obj = new JSONObject();
		CallableStatement callableStatement = null;
		CLOB clobJson = null;
		CLOB clobSelf = null;
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			if (conn == null) {
				return MISCommon.genRetJson(obj, "1", "get conn is null!");
			}
			String paramClobStr = "";
			boolean hasParamClob = false;
			// The key is removed from the caller's object before serialization, so its text is
			// sent only as parameter 2 and not inside parameter 1.
			if (json.has("paramClob")) {
				hasParamClob = true;
				paramClobStr = json.getString("paramClob");
				json.remove("paramClob");
			}
			// Without "paramClob" it returns code "1" before auto-commit is changed or any call is
			// prepared; finally still closes the connection.
			if (!hasParamClob) {
				return MISCommon.genRetJson(obj, "1", "入参异常!");
			}
			conn.setAutoCommit(false);
			callableStatement = conn
					.prepareCall("{call business_core_pck.processCompClob(?,?,?,?,?,?,?)}");
			callableStatement.setString(1, json.toString());
			callableStatement.setString(2, paramClobStr);
			// 3 and 4 return the result JSON and the result text, 5 and 6 the status code and
			// message.
			callableStatement.registerOutParameter(3, Types.CLOB);
			callableStatement.registerOutParameter(4, Types.CLOB);
			callableStatement.registerOutParameter(5, Types.VARCHAR);
			callableStatement.registerOutParameter(6, Types.VARCHAR);
			callableStatement.setString(7, MISCommon.getOpId());
			callableStatement.execute();
			String resCode = callableStatement.getString(5);
			String resMsg = callableStatement.getString(6);
			if ("0".equalsIgnoreCase(resCode)) {
				clobJson = getOracleClob(callableStatement.getClob(3));
				String strClobJson = clobJson.getSubString(1, (int) clobJson.length());
				clobSelf = getOracleClob(callableStatement.getClob(4));
				String strclobSelf = clobSelf.getSubString(1, (int) clobSelf.length());
				conn.commit();
				// Output shape: {"paramJson": parsed object from parameter 3, "paramClob": raw
				// string from parameter 4}.
				JSONObject retObj=new JSONObject();
				retObj.put("paramJson", JSONObject.fromObject(strClobJson));
				retObj.put("paramClob", strclobSelf);
				return retObj;
			} else {
				conn.rollback();
				return MISCommon.genRetJson(obj, "1", resMsg);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return MISCommon.genRetJson(obj, "1", e.getMessage());
		} finally {
			if (callableStatement != null) {
				try {
					callableStatement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Same flow as misChangeComp, but the result in parameter 2 is a VARCHAR, so no CLOB
	 * unwrapping is needed.
	 */
	public JSONObject misChange(JSONObject json) {
		JSONObject obj = new JSONObject();
		CallableStatement callableStatement = null;
		String returnStr = "";
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			if (conn == null) {
				return MISCommon.genRetJson(obj, "1", "get conn is null!");
			}
			conn.setAutoCommit(false);
			callableStatement = conn
					.prepareCall("{call business_core_pck.process(?,?,?,?,?)}");
			callableStatement.setString(1, json.toString());
			callableStatement.registerOutParameter(2, Types.VARCHAR);
			callableStatement.registerOutParameter(3, Types.VARCHAR);
			callableStatement.registerOutParameter(4, Types.VARCHAR);
			callableStatement.setString(5, MISCommon.getOpId());
			callableStatement.execute();
			String resCode = callableStatement.getString(3);
			String resMsg = callableStatement.getString(4);
			if ("0".equalsIgnoreCase(resCode)) {
				returnStr = callableStatement.getString(2);
				conn.commit();
				return JSONObject.fromObject(returnStr);
			} else {
				conn.rollback();
				return MISCommon.genRetJson(obj, "1", resMsg);
			}
		} catch (SQLException e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return MISCommon.genRetJson(obj, "1", e.getMessage());
		} finally {
			if (callableStatement != null) {
				try {
					callableStatement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	// Unwraps a Druid clob proxy to the underlying Oracle CLOB
	public static CLOB getOracleClob(Clob clob) {
		CLOB oracleClob = null;
		// Druid wraps driver CLOBs in ClobProxyImpl, so the raw CLOB is fetched first; a value
		// that is not an Oracle CLOB fails the cast with ClassCastException.
		if (clob instanceof ClobProxyImpl) {
			ClobProxyImpl impl = (ClobProxyImpl) clob;
			oracleClob = (CLOB) impl.getRawClob();
		} else {
			oracleClob = (CLOB) clob;
		}
		return oracleClob;
	}
	
	
}
