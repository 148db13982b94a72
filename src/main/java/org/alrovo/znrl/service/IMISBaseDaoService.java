/*
 * Contract for running a query chosen by a SQL key.
 */
package org.alrovo.znrl.service;

import net.sf.json.JSONObject;

public interface IMISBaseDaoService {
	
	public JSONObject query(String qrySqlKey, JSONObject reqParam)throws Exception;

}
