/*
 * Exercises the portal API: request creation, listing, comments, status changes, approvals,
 * knowledge-base search and refusals passed back from the tracker. createRequest is shared with
 * JiraAttachmentControllerTest and returns the new issue id. The tests compare counts before and
 * after instead of absolute values, because other tests also create requests for lisi.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service-desk portal API of the H5 front end; handler errors answer as JSON.
 */
public class JiraCustomerControllerTest {

    private static final String JSON_TYPE = "application/json";

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    /** Creates a request of type 11 (Laptop repair) reported by the user; its issue id. */
    static String createRequest(String userName, String summary) throws Exception {
        // The summary is inserted without escaping. The assertion message is the whole reply, so a
        // failure shows why.
        String created = post("/jiraCustomer/createRequest", JSON_TYPE, "{\"portalId\":1,\"requestTypeId\":11,\"userName\":\"" + userName
                + "\",\"fieldValues\":{\"summary\":\"" + summary + "\",\"description\":\"d\"}}");
        assertEquals(created, "200", JSON.parseObject(created).getString("status"));
        return JSON.parseObject(created).getJSONObject("values").getString("requestId");
    }

    @Test
    public void requestIsCreatedListedCommentedAndResolved() throws Exception {
        assertTrue(get("/jiraCustomer/getDoorInfo?userName=lisi").contains("IT Help"));
        assertTrue(get("/jiraCustomer/getRequestTypeInfo?userName=lisi&portalId=1").contains("Laptop repair"));
        // Counting before and after keeps the check independent of requests made by other tests.
        int before = JSON.parseObject(get("/jiraCustomer/countRequest?userName=lisi")).getIntValue("values");
        String id = createRequest("lisi", "Fan noise");
        assertEquals(before + 1, JSON.parseObject(get("/jiraCustomer/countRequest?userName=lisi")).getIntValue("values"));
        // The lowercase searchTerm "fan" is expected to find the request summarised "Fan noise".
        JSONObject page = JSON.parseObject(get("/jiraCustomer/getMyRequestList?userName=lisi&searchTerm=fan&pageNo=1&pageSize=10")).getJSONObject("values");
        assertTrue(page.getJSONArray("results").stream().anyMatch(r -> id.equals(((JSONObject) r).getString("requestId"))));

        post("/jiraCustomer/addComment", JSON_TYPE, "{\"authorUserName\":\"lisi\",\"issueId\":" + id + ",\"isPublic\":true,\"body\":\"Still loud\"}");
        // The token is empty before the transition and non-empty after transition 11 resolves the
        // request.
        assertEquals("", JSON.parseObject(get("/jiraCustomer/getToken?issueId=" + id)).getJSONObject("values").getString("token"));
        get("/jiraCustomer/updateRequestStatus?userName=lisi&issueId=" + id + "&transitionId=11");
        JSONObject detail = JSON.parseObject(get("/jiraCustomer/getMyRequestDetail?userName=lisi&issueId=" + id)).getJSONObject("requestDetailsBean");
        assertEquals("Resolved", detail.getString("status"));
        assertEquals("Still loud", detail.getJSONArray("comments").getJSONObject(0).getString("body"));
        assertTrue(!JSON.parseObject(get("/jiraCustomer/getToken?issueId=" + id)).getJSONObject("values").getString("token").isEmpty());
    }

    @Test
    public void trackerRefusalsComeBackAsMessages() throws Exception {
        // The tracker's refusal text comes back in msg.
        assertEquals("A user with this email already exists!",
                JSON.parseObject(post("/jiraCustomer/createCustomer", JSON_TYPE, "{\"email\":\"lisi@example.com\",\"displayName\":\"x\"}")).getString("msg"));
        String id = createRequest("lisi", "Share me");
        assertEquals("unknown user", JSON.parseObject(get("/jiraCustomer/shareToUserAndOrg?userName=lisi&issueId=" + id + "&userKeys=NOBODY")).getString("msg"));
        assertTrue(get("/jiraCustomer/shareToUserAndOrg?userName=lisi&issueId=" + id + "&userKeys=JIRAUSER10000").contains("JIRAUSER10000"));
        // Feedback whose url points to another host answers "500".
        assertEquals("500", JSON.parseObject(post("/jiraCustomer/feedback", JSON_TYPE, "{\"url\":\"http://elsewhere.example/x\"}")).getString("status"));
        assertEquals("500", JSON.parseObject(get("/jiraCustomer/getRequestTypeFields?userName=lisi&portalId=1")).getString("status"));
        assertTrue(post("/jiraCustomer/helpfulGoodOrNot/1/kb-helpful", JSON_TYPE, "{\"eventKey\":\"helpful\",\"eventParams\":{\"pageId\":2}}").contains("\"pageId\":2"));
    }

    @Test
    public void approvalsAreAnsweredOnce() throws Exception {
        // Request type 12 with a components value is expected in admin's approval list.
        String created = post("/jiraCustomer/createRequest", JSON_TYPE,
                "{\"portalId\":1,\"requestTypeId\":12,\"userName\":\"lisi\",\"fieldValues\":{\"summary\":\"Monitor\",\"components\":\"Monitors\"}}");
        String id = JSON.parseObject(created).getJSONObject("values").getString("requestId");
        assertTrue(get("/jiraCustomer/getApprovalList?userName=admin&pageNo=1&pageSize=50").contains("\"requestId\":" + id));
        String answer = "{\"issueId\":" + id + ",\"userName\":\"admin\",\"approvalType\":\"approve\"}";
        // The first approval moves the request to "Waiting for support". Answering again answers
        // "500".
        assertTrue(post("/jiraCustomer/answerApproval", JSON_TYPE, answer).contains("Waiting for support"));
        assertEquals("500", JSON.parseObject(post("/jiraCustomer/answerApproval", JSON_TYPE, answer)).getString("status"));
    }

    @Test
    public void knowledgeBaseIsSearchedWithSeveralWords() throws Exception {
        for (String search : new String[]{"getKnowledgeBaseInfo?project=ITH&", "getKnowledgeBaseSharedInfo?"}) {
            // The project-scoped and shared searches must each find exactly one article for the
            // three-word query, sent with %20 spaces.
            JSONObject found = JSON.parseObject(get("/jiraCustomer/" + search + "pageNumber=1&query=your%20account%20password"));
            assertEquals(found.toJSONString(), "200", found.getString("status"));
            assertEquals(1, found.getJSONObject("values").getIntValue("total"));
        }
    }

    @Test
    public void handlerErrorsAnswerAsJson() throws Exception {
        // The unsupported rule AGE answers a JSON status "500" with a message that names the rule.
        JSONObject error = JSON.parseObject(get("/autoMatching/getAutoMatchingData?weChatRule=AGE&jiraRule=EMAIL"));
        assertEquals("500", error.getString("status"));
        assertTrue(error.getString("msg").contains("AGE"));
    }
}
