/*
 * Posts JSON requests whose "public" section steers dispatch to two endpoints and checks the
 * answers. public.type picks the business branch, where mainBranch and childBranch choose the
 * service, or one of the three procedure kinds, which need InvokePkgName. Each failing case must
 * still answer as JSON with its own resCode or resMsg.
 */
package org.alrovo.znrl;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.Test;

public class BusinessRequestTest extends WebTestBase {

	/**
	 * Both URLs take the same request bodies, and the first test shows they answer alike.
	 */
	private static final String MIS = "/mis/base/misBussiness.do";
	private static final String PROC = "/businessBaseAction/businessBaseProc.do";

	/**
	 * For example, request("\"type\":\"x\"", ",\"a\":1") gives {"public":{"type":"x"},"a":1}; data
	 * must be empty or start with a comma.
	 */
	private static String request(String publicJson, String data) {
		return "{\"public\":{" + publicJson + "}" + data + "}";
	}

	/**
	 * Public fields for a procedure call, with InvokePkgName always set to contract_pck.
	 */
	private static String prc(String type) {
		return "\"type\":\"" + type + "\",\"InvokePkgName\":\"contract_pck\"";
	}

	@Test
	public void businessBranchReachesTheContractService() throws Exception {
		String body = request("\"type\":\"business\",\"mainBranch\":\"contract\",\"childBranch\":\"queryAllcontactInfo\"", ",\"contactId\":7");
		// The whole answer equals the request, so contract.queryAllcontactInfo hands the request
		// back unchanged.
		assertEquals(JSONObject.fromObject(body), post(MIS, body));
		assertEquals(JSONObject.fromObject(body), post(PROC, body));
	}

	@Test
	public void normalPrcAnswersTheJsonOfTheProcedure() throws Exception {
		assertEquals(12, post(MIS, request(prc("normalPrc"), ",\"amount\":12")).getInt("amount"));
	}

	@Test
	public void complexPrcAnswersTheClobOfTheProcedure() throws Exception {
		assertEquals(13, post(PROC, request(prc("complexPrc"), ",\"amount\":13")).getInt("amount"));
	}

	@Test
	public void complexPrcClobAnswersBothClobs() throws Exception {
		// For complexPrcClob the answer nests the request's JSON under paramJson and puts the clob
		// text alongside it.
		JSONObject ret = post(PROC, request(prc("complexPrcClob"), ",\"amount\":14,\"paramClob\":\"long text\""));
		assertEquals(14, ret.getJSONObject("paramJson").getInt("amount"));
		assertEquals("long text", ret.getString("paramClob"));
	}

	@Test
	public void procedureAndRequestErrors() throws Exception {
		// the procedure answers code 1 without InvokePkgName
		assertEquals("InvokePkgName is null!", post(MIS, request("\"type\":\"normalPrc\",\"mainBranch\":\"x\"", "")).getString("resMsg"));
		// Without InvokePkgName the procedure's own message comes back as resMsg, for each of the
		// three procedure kinds.
		assertEquals("InvokePkgName is null!", post(MIS, request("\"type\":\"complexPrc\",\"mainBranch\":\"x\"", "")).getString("resMsg"));
		assertEquals("InvokePkgName is null!", post(MIS, request("\"type\":\"complexPrcClob\",\"mainBranch\":\"x\"", ",\"paramClob\":\"c\"")).getString("resMsg"));
		// A missing paramClob gets a different message from a missing InvokePkgName.
		assertEquals("入参异常!", post(PROC, request(prc("complexPrcClob"), "")).getString("resMsg"));
		// A public section with no type is an error answer.
		assertEquals("1", post(MIS, request("\"InvokePkgName\":\"contract_pck\"", "")).getString("resCode"));
		assertEquals("1", post(MIS, request("\"type\":\"normalPrc\"", "")).getString("resCode"));
		// A type that names no procedure kind is rejected with its own message.
		assertEquals("not matched prcType !", post(MIS, request(prc("other"), "")).getString("resMsg"));
	}

	@Test
	public void contractBranchChecks() throws Exception {
		// Under mainBranch contract, a missing or unknown childBranch gets a message that names
		// the branch.
		assertEquals("childBranch is null!", post(MIS, request("\"type\":\"business\",\"mainBranch\":\"contract\"", "")).getString("resMsg"));
		assertEquals("not matched subBranch : contract.other",
				post(MIS, request("\"type\":\"business\",\"mainBranch\":\"contract\",\"childBranch\":\"other\"", "")).getString("resMsg"));
		// An unknown mainBranch, or none at all, gets the same message, even when InvokePkgName is
		// given.
		assertEquals("not matched business service !", post(MIS, request("\"type\":\"business\",\"mainBranch\":\"sales\"", "")).getString("resMsg"));
		assertEquals("not matched business service !", post(MIS, request("\"type\":\"business\",\"InvokePkgName\":\"contract_pck\"", "")).getString("resMsg"));
	}
}
