/*
 * Routes a parsed request JSON to its processing and returns JSON.
 */
package org.alrovo.znrl.service;

import net.sf.json.JSONObject;

public interface IMISCommonService {
    public JSONObject processCommonRequest(JSONObject json);
}
