/*
 * Handles contract requests, given the "public" object and the full request.
 */
package org.alrovo.znrl.service;

import net.sf.json.JSONObject;

public interface IMISContractService {
	public JSONObject processMISContractService(JSONObject publicJson, JSONObject inJson);
}
