/*
 * Spring MVC controller under /mis/base with the same request handling as BusinessBaseController
 * but different URLs. Bodies or parameters are read through DynamicSqlHelper. They then go to the
 * common service (misBussiness.do), to DynamicSqlHelper.handleAjaxRequest with the DAO service
 * (misEUI.do, misAjax.do), or to the dynamic SQL loader. ajaxRequest and ajaxRequestInner share a
 * dispatch where dynamicLoadSqlType "all" reloads all dynamic SQL and any other value is refused.
 */
package org.alrovo.znrl.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.alrovo.znrl.service.IMISBaseDaoService;
import org.alrovo.znrl.service.IMISCommonService;
import org.alrovo.znrl.util.MISCommon;
import org.alrovo.znrl.util.DynamicSqlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller  
@RequestMapping("/mis/base")  
public class MISBaseController {
	
	/**
	 * Query backend handed to DynamicSqlHelper.handleAjaxRequest by misEUI.do, misAjax.do and
	 * ajaxRequestInner.
	 */
	@Autowired
	public IMISBaseDaoService misBaseDaoService;
	
	/**
	 * Receives the whole JSON body from misBussiness.do, whose "public" object decides the route.
	 */
	@Autowired
	public IMISCommonService misCommonService;
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	@RequestMapping(value = "/dynamicLoadSql.do", method = {RequestMethod.POST,RequestMethod.GET})
    public @ResponseBody
     JSONObject dynamicLoadSqlRequest(HttpServletRequest request,
                                      HttpServletResponse response) {
        // DynamicSqlHelper reads the request and builds the response; nothing else happens here.
        return DynamicSqlHelper.handleDynamicLoad(request, response);
    }
	
	@RequestMapping(value="/misBussiness.do",method={RequestMethod.POST,RequestMethod.GET})   
    public @ResponseBody   
	JSONObject commonRequest(HttpServletRequest request,  
	        HttpServletResponse response) {
		JSONObject paramIn=DynamicSqlHelper.readJsonBody(request);
		// The debug text is built on every call, whatever the log level.
		logger.debug(new StringBuilder("misBussiness reqParam:").append(paramIn.toString()).toString());
		return misCommonService.processCommonRequest(paramIn);
	}
	
	@RequestMapping(value="/misEUI.do",method={RequestMethod.POST,RequestMethod.GET})   
	public @ResponseBody
	JSONObject euiRequest(HttpServletRequest request,  
	        HttpServletResponse response) {
	    // Uses request parameters, not a JSON body, and returns the helper's result without
	    // renaming keys.
	    JSONObject reqParam = DynamicSqlHelper.readParameters(request);
	    return DynamicSqlHelper.handleAjaxRequest(reqParam, misBaseDaoService);
	}
	
	@RequestMapping(value="/misAjax.do",method={RequestMethod.POST,RequestMethod.GET})   
	public @ResponseBody
	JSONObject ajaxRequest(HttpServletRequest request,  
            HttpServletResponse response){
		JSONObject reqParam=DynamicSqlHelper.readJsonBody(request);
		JSONObject ret=new JSONObject();
    	// Presence of the key selects reload handling. The value is matched ignoring case: "all"
    	// reloads, and "listSqlKey" or anything else returns code "1" without touching the SQL
    	// cache.
    	if(reqParam.containsKey("dynamicLoadSqlType")){
    		if("listSqlKey".equalsIgnoreCase(reqParam.getString("dynamicLoadSqlType"))){
    			return MISCommon.genRetJson(ret, "1", "this dynamicLoadSqlType is not accepted for the moment");
    		}else if("all".equalsIgnoreCase(reqParam.getString("dynamicLoadSqlType"))){
    			// Catching Throwable turns any failure of the reload, Errors included, into a code
    			// "1" response.
    			try{
    				DynamicSqlHelper.refreshAll();
    				logger.error("dynamicLoadSql all succ!");
    				return MISCommon.genRetJson(ret, "0", "dynamicLoadSql succ");
    			}catch(Throwable e){
    				e.printStackTrace();
    				logger.error("dynamicLoadSql all error!");
    				return MISCommon.genRetJson(ret, "1", "dynamicLoadSql error!");
    			}
    		}else{
    			return MISCommon.genRetJson(ret, "1", "this dynamicLoadSqlType is not accepted for the moment");
    		}
    	}else{
    		// Requests without dynamicLoadSqlType run as normal queries.
    		return DynamicSqlHelper.handleAjaxRequest(reqParam, misBaseDaoService);
    	}
	}
	
	@SuppressWarnings("finally")
	public JSONObject ajaxRequestInner(JSONObject reqParam){
		JSONObject ret=new JSONObject();
    	if(reqParam.containsKey("dynamicLoadSqlType")){
    		if("listSqlKey".equalsIgnoreCase(reqParam.getString("dynamicLoadSqlType"))){
    			return MISCommon.genRetJson(ret, "1", "this dynamicLoadSqlType is not accepted for the moment");
    		}else if("all".equalsIgnoreCase(reqParam.getString("dynamicLoadSqlType"))){
    			try{
    				DynamicSqlHelper.refreshAll();
    				logger.error("dynamicLoadSql all succ!");
    				return MISCommon.genRetJson(ret, "0", "dynamicLoadSql succ");
    			}catch(Throwable e){
    				e.printStackTrace();
    				logger.error("dynamicLoadSql all error!");
    				return MISCommon.genRetJson(ret, "1", "dynamicLoadSql error!");
    			}
    		}else{
    			return MISCommon.genRetJson(ret, "1", "this dynamicLoadSqlType is not accepted for the moment");
    		}
    	}else{
    		return DynamicSqlHelper.handleAjaxRequest(reqParam, misBaseDaoService);
    	}
	}
}
