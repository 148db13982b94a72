/*
 * Implements the query contract by passing each key and parameter object straight to
 * DynamicSqlHelper.queryRows and returning its JSON; any exception it throws reaches the caller
 * unchanged.
 */
package org.alrovo.znrl.service.impl;

import com.alibaba.druid.pool.DruidDataSource;

import net.sf.json.JSONObject;

import org.alrovo.znrl.service.IMISBaseDaoService;
import org.alrovo.znrl.util.DynamicSqlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("misBaseDaoService")
public class MISBaseDaoService implements IMISBaseDaoService {
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Injected pool; query does not use it, since DynamicSqlHelper does the work.
	 */
	@Autowired
    public DruidDataSource dataSource;
	
	@Override
	public JSONObject query(String qrySqlKey,JSONObject reqParam) throws Exception {
		return DynamicSqlHelper.queryRows(qrySqlKey, reqParam);
	}

}
