/*
 * Second-level router for contract requests: it picks a handler by the "childBranch" field of the
 * "public" object. The only handler, queryAllcontactInfo, returns the request JSON it was given. A
 * missing or unknown childBranch gives an error result with code "1" built by
 * MISCommon.genRetJson.
 */
package org.alrovo.znrl.service.impl;

import net.sf.json.JSONObject;

import org.alrovo.znrl.service.IMISContractService;
import org.alrovo.znrl.util.MISCommon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("misContractService")
public class MISContractService implements IMISContractService {
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public JSONObject processMISContractService(JSONObject publicJson, JSONObject json) {
		JSONObject ret=new JSONObject();
		logger.debug(new StringBuilder("processMISContractService reqParam:").append(json.toString()).toString());
		String subBranch=null;
		if(publicJson.has("childBranch")){
			subBranch=publicJson.getString("childBranch");
		}
		// Without childBranch there is nothing to route on, so the error is returned before the
		// switch, which would throw on null.
		if(subBranch==null)
		{
			return MISCommon.genRetJson(ret, "1", "childBranch is null!");
		}
		// Matching is exact and case-sensitive.
		switch (subBranch) {
		case "queryAllcontactInfo":
			return queryAllcontactInfo(publicJson, json);
		default:
			break;
		}
		// The message joins mainBranch and childBranch, e.g. "not matched subBranch : contract.x".
		// Calls from MISCommonService always carry mainBranch "contract", so getString finds the
		// key.
		return MISCommon.genRetJson(ret, "1", 
				new StringBuilder("not matched subBranch : ").append(publicJson.getString("mainBranch")).append(".").append(subBranch).toString());
	}
	
	public JSONObject queryAllcontactInfo(JSONObject publicJson, JSONObject json) {
		return json;
	}

}
