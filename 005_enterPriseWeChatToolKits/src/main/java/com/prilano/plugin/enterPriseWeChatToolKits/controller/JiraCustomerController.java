/*
 * Exposes JSON endpoints under /jiraCustomer and forwards customer-portal operations (customers,
 * portals, request types, knowledge base, requests, approvals, comments, sharing, feedback) to a
 * Jira instance. Nearly every endpoint builds a URL, either on Jira's own REST paths or on the
 * plugin path made of jiraBaseUrl plus pluginBaseUrl, and sends it through a fresh
 * AtlassianOAuthClient signed with the consumer key pair and the single jiraAdminAccessToken. The
 * client's JSON string is returned to the caller unchanged. Failures are logged and turned into a
 * {status, msg} JSON body rather than thrown. Later endpoints share the private doGetToJson,
 * doPostToJson and errorMsg helpers, while earlier ones build the client inline.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSON;
import com.google.api.client.util.ArrayMap;
import com.google.common.collect.Maps;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.CreateRequestBean;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.HelpFulBodyBean;
import com.prilano.plugin.enterPriseWeChatToolKits.beans.JiraCustomerBean;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.ApprovalBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.CommentBean;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.NoticeMappingBean;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ErrorCodeEnumCN;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PostUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import net.oauth.OAuthProblemException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no per-request state: besides the logger, its only fields are configuration values
 * injected once. Each handler builds its own OAuth client, so concurrent requests share nothing
 * but these strings.
 */
@Controller
@RequestMapping("/jiraCustomer")
public class JiraCustomerController {

    /**
     * Root of the Jira instance. It prefixes every outbound call and is the reference point that
     * isJiraUrl compares feedback URLs against.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;

    /**
     * OAuth consumer key passed, together with consumerPrivateKey, to every AtlassianOAuthClient
     * this controller creates.
     */
    @Value("${consumerKey}")
    private String consumerKey;

    /**
     * Private key that pairs with consumerKey for signing the outbound OAuth requests.
     */
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;

    /**
     * The one access token used for every outbound Jira call here, whichever end user the request
     * names. User identity reaches Jira only through parameters such as userName.
     */
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;

    /**
     * Path segment appended to jiraBaseUrl to reach the plugin's own REST resources, as opposed to
     * Jira's built-in /rest/servicedeskapi paths.
     */
    @Value("${pluginBaseUrl}")

    private String pluginBaseUrl;

    private final static Logger logger = Logger.getLogger(JiraCustomerController.class);

    /**
     * Registers a service-desk customer in two steps: first it asks the plugin's user search
     * whether the email is already taken, then it posts the bean to Jira's customer endpoint. A
     * match found in step one stops the call before anything is created.
     */
    @RequestMapping(value = "/createCustomer",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String createCustomer(@RequestBody JiraCustomerBean jiraCustomerBean) throws JSONException {

        // The log line calls toString on the body, so a request with no body fails here before the
        // try block and is not turned into a JSON error.
        logger.info(String.format("jiraCustomerBean = %s ", jiraCustomerBean.toString()));
        try {
            //检查是用户是否存在
            String urlAllUser = jiraBaseUrl + pluginBaseUrl + "/jiraUser/searchJiraOrCustomer?" + "query=" + jiraCustomerBean.getEmail() + "&type=all";
            // Searches with type=all, so ordinary Jira users and service-desk customers are both
            // checked. The email is appended to the query string as given.
            String allIsUser = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, urlAllUser, null) .doGetToJson(urlAllUser, jiraAdminAccessToken);
            logger.info(String.format("allIsUser = %s ", allIsUser));
            JSONObject jsonObject = new JSONObject(allIsUser);
            // The check runs only when the status is exactly the string "200". For any other
            // status, numeric or missing, the loop is skipped and creation goes ahead.
            if("200".equals(jsonObject.get("status"))) {
                int result = 0;
                JSONArray jsonArray = (JSONArray) jsonObject.get("values");
                // Counts entries whose userName or email equals the requested email, comparing
                // both ways because a customer's login name may itself be an email. Each element
                // must carry both keys, or get throws JSONException and the catch returns
                // CreateRequestError.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);
                    if (jsonObject1.get("userName").equals(jiraCustomerBean.getEmail()) || jsonObject1.get("email").equals(jiraCustomerBean.getEmail())) {
                        result++;
                    }
                }
                // One match is enough to refuse, and the reply is a status "500" body carrying the
                // localized message rather than a Jira error.
                if (result > 0) {
                    logger.warn(  "createCustomer -> " +  I18nUtil.getMessage("com.prilano.plugin.weChatWork.jiraCustomer.createCustomer.tip-1") + " email:" + jiraCustomerBean.getEmail() );
                    return new JSONObject().put("status", "500").put("msg", I18nUtil.getMessage("com.prilano.plugin.weChatWork.jiraCustomer.createCustomer.tip-1") + "!").toString();
                }
            }
            String url = jiraBaseUrl + "/rest/servicedeskapi/customer";
            // The bean's toString output is used as the request body, so it must be valid JSON or
            // the JSONObject constructor throws and the catch answers with CreateRequestError.
            String json = jiraCustomerBean.toString();
            JSONObject jo = new JSONObject(json);
            // StringEntity with UTF-8 measures the encoded byte length, matching the bytes sent on
            // the next line. For example, a body containing "é" counts 2 bytes for that character,
            // not 1.
            long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        }catch (Exception e){
            // Any failure in either step, including network errors and JSON parse errors from the
            // search reply, ends here with the same CreateRequestError message.
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.CreateRequestError.getValue()).toString();
        }
    }

    /**
     * Returns the service-desk portals visible to userName by relaying the plugin's
     * getAllServiceDeskPortals reply unchanged. A null userName makes URLEncoder.encode throw, and
     * the catch answers with DoorInfoError.
     */
    @RequestMapping(value = "/getDoorInfo", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getDoorInfo(@QueryParam(value = "userName") String userName) throws JSONException {
        logger.info(String.format("userName = %s ", userName));
        try {
            String url = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getAllServiceDeskPortals?userName=" + URLEncoder.encode(userName, "UTF-8");
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url,jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.DoorInfoError.getValue()).toString();
        }
    }

    /**
     * Despite the method name, it lists the groups and request types of one portal for a user.
     * Unlike most handlers, it reads the raw reply with doGet, expects a JSON array, and wraps
     * that array itself as {status:"200", values:[...]}.
     */
    @RequestMapping(value = "/getRequestTypeInfo", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getJirUser(@RequestParam String userName,@RequestParam String portalId) throws JSONException {
        logger.info(String.format("userName = %s portalId = %s  ", userName,portalId));
        try {
            String url = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getGroupsAndRequestTypesByPortalId?userName=" + URLEncoder.encode(userName, "UTF-8") + "&portalId=" + URLEncoder.encode(portalId, "UTF-8");
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            String requestInfo = jiraoAuthClient.doGet(url, jiraAdminAccessToken);
            // A reply that is not a JSON array, such as an error object, throws JSONException here
            // and becomes RequestTypeInfoError.
            JSONArray requestInfoJO = new JSONArray(requestInfo);
            return new JSONObject().put("status", "200").put("values", requestInfoJO).toString();
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg",ErrorCodeEnumCN.RequestTypeInfoError.getValue()).toString();
        }
    }

    /**
     * Searches the knowledge base articles of one project, with a page size fixed at 3. Only query
     * is URL-encoded; project and pageNumber are concatenated as received.
     */
    @RequestMapping(value = "/getKnowledgeBaseInfo", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getKnowledgeBaseInfo(@RequestParam String project,@RequestParam String pageNumber,@RequestParam String query) throws JSONException {
        logger.info(String.format("project = %s pageNumber = %s  query = %s  ", project , pageNumber ,query));
        try {
            String url = jiraBaseUrl + "/rest/servicedesk/knowledgebase/latest/articles/search"+"?project="+project+"&resultsPerPage="+3+"&pageNumber="+pageNumber+"&query="+URLEncoder.encode(query, "UTF-8");
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg",ErrorCodeEnumCN.KnowledgeBaseInfoError.getValue()).toString();
        }
    }

    /**
     * Same search as getKnowledgeBaseInfo but on the shared-articles path, so no project is given.
     * Page size is again fixed at 3, and only query is encoded.
     */
    @RequestMapping(value = "/getKnowledgeBaseSharedInfo", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getKnowledgeBaseSharedInfo( @RequestParam String pageNumber,@RequestParam String query) throws JSONException {
        logger.info(String.format("pageNumber = %s query = %s ", pageNumber ,query));
        try {
            String url = jiraBaseUrl + "/rest/servicedesk/knowledgebase/latest/articles/shared/search"+"?resultsPerPage="+3+"&pageNumber="+pageNumber+"&query="+URLEncoder.encode(query, "UTF-8");
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg",ErrorCodeEnumCN.KnowledgeBaseSharedInfoError.getValue()).toString();
        }
    }


    /**
     * Posts a helpful/not-helpful vote for an article to Jira's reports statsevent path, built
     * from portalId and helpKey. The body is the bean serialised with fastjson and then re-parsed
     * by org.json before sending.
     */
    @RequestMapping(value = "/helpfulGoodOrNot/{portalId}/{helpKey}",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String helpful(@PathVariable(value = "portalId") String portalId , @PathVariable(value = "helpKey") String helpKey , @RequestBody HelpFulBodyBean helpFulBodyBean) throws JSONException {

        logger.info(String.format("portalId = %s helpKey = %s helpFulBodyBean = %s ", portalId, helpKey , helpFulBodyBean.toString()));
        // Blank path variables skip the Jira call and fall through to HelpFulInfoError. A failure
        // during the call instead returns HelpFulSendError, so the two messages tell validation
        // apart from transport.
        if(StringUtils.isNotEmpty(portalId) && StringUtils.isNotEmpty(helpKey)) {
            try {
                String url = String.format("%s/rest/servicedesk/reports/%s/statsevent/%s",jiraBaseUrl,portalId,helpKey);
                String json = JSON.toJSONString(helpFulBodyBean);
                JSONObject jo = new JSONObject(json);
                long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
                AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
                return jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream( jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
            }catch (Exception e){
                logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
                return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.HelpFulSendError.getValue()).toString();
            }
        }
        return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.HelpFulInfoError.getValue()).toString();

    }

    /**
     * Fetches the field definitions of a request type through the plugin. All five query values
     * are required, and DsdHelper.asUrlParams appends them to the base URL.
     */
    @RequestMapping(value = "/getRequestTypeFields",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getRequestTypeFields(@QueryParam(value = "userName")String userName ,
                                       @QueryParam(value = "issueTypeId") String issueTypeId,
                                       @QueryParam(value = "portalId") Integer portalId,
                                       @QueryParam(value = "projectId") Long projectId,
                                       @QueryParam(value = "requestTypeId") Integer requestTypeId) throws JSONException {
        logger.info(String.format("userName = %s issueTypeId = %s portalId = %s projectId = %s requestTypeId = %s ", userName , issueTypeId , portalId, projectId, requestTypeId));
        try {
            // When any value is missing, the reply is a bare {"status":"500"} with no msg key,
            // unlike the catch branch below.
            if (Objects.isNull(userName) || Objects.isNull(portalId) || Objects.isNull(requestTypeId) || Objects.isNull(issueTypeId) || Objects.isNull(projectId)) {
                return new JSONObject().put("status", "500").toString();
            }
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);
            params.put("portalId", portalId);
            params.put("requestTypeId", requestTypeId);
            params.put("issueTypeId", issueTypeId);
            params.put("projectId", projectId);

            String baseurl = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getRequestTypeFields";
            String url = DsdHelper.asUrlParams(baseurl, params);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.RequestTypeFieldsError.getValue()).toString();
        }
    }

    /**
     * Reads request-type fields straight from Jira's servicedeskapi path rather than through the
     * plugin. Only userName, portalId and requestId are checked, and userName is not used in the
     * URL.
     */
    @RequestMapping(value = "/getRequestTypeFieldsNew",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getRequestTypeFieldsNew(@QueryParam(value = "userName")String userName ,
                                       @QueryParam(value = "portalId") Integer portalId,
                                       @QueryParam(value = "requestId") Integer requestId) throws JSONException {
        logger.info(String.format("userName = %s portalId = %s requestId = %s ", userName , portalId, requestId));
        try {
            if (Objects.isNull(userName) || Objects.isNull(portalId) || Objects.isNull(requestId)) {
                return new JSONObject().put("status", "500").toString();
            }

            String url = jiraBaseUrl + "/rest/servicedeskapi/servicedesk/"+portalId+"/requesttype/"+requestId+"/field";
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.RequestTypeFieldsError.getValue()).toString();
        }
    }

    /**
     * Looks up users for a user-picker field through Jira's customer user-search path. query,
     * fieldName and projectId are required; fieldConfigId may be null and is still put into the
     * parameter map.
     */
    @RequestMapping(value = "/getRequestTypeFieldsUser",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getRequestTypeFieldsUser(@QueryParam(value = "query")String query ,
                                       @QueryParam(value = "fieldName") String fieldName,
                                       @QueryParam(value = "projectId") Integer projectId,
                                       @QueryParam(value = "fieldConfigId") Integer fieldConfigId) throws JSONException {
        logger.info(String.format("query = %s fieldName = %s projectId = %s fieldConfigId = %s ", query , fieldName, projectId, fieldConfigId));
        try {
            if (Objects.isNull(query) || Objects.isNull(fieldName) || Objects.isNull(projectId)) {
                return new JSONObject().put("status", "500").toString();
            }

            String baseurl = jiraBaseUrl +"/rest/servicedesk/1/customer/user-search";
            Map<String, Object> params = new ArrayMap<>();
            params.put("query", query);
            params.put("fieldName", fieldName);
            params.put("projectId", projectId);
            params.put("fieldConfigId", fieldConfigId);
            // The current time in milliseconds gives every call a distinct URL, so two identical
            // searches made one after another still produce different requests.
            params.put("_", System.currentTimeMillis());

            String url = DsdHelper.asUrlParams(baseurl, params);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.RequestTypeFieldsError.getValue()).toString();
        }
    }

    /**
     * Builds exactly the same user-search request as getRequestTypeFieldsUser, with the same
     * checks, parameters and error code, under a second route.
     */
    @RequestMapping(value = "/getRequestTypeFieldsUser1",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getRequestTypeFieldsUser1(@QueryParam(value = "query")String query ,
                                       @QueryParam(value = "fieldName") String fieldName,
                                       @QueryParam(value = "projectId") Integer projectId,
                                       @QueryParam(value = "fieldConfigId") Integer fieldConfigId) throws JSONException {
        logger.info(String.format("query = %s fieldName = %s projectId = %s fieldConfigId = %s ", query , fieldName, projectId, fieldConfigId));
        try {
            if (Objects.isNull(query) || Objects.isNull(fieldName) || Objects.isNull(projectId)) {
                return new JSONObject().put("status", "500").toString();
            }

            String baseurl = jiraBaseUrl +"/rest/servicedesk/1/customer/user-search";
            Map<String, Object> params = new ArrayMap<>();
            params.put("query", query);
            params.put("fieldName", fieldName);
            params.put("projectId", projectId);
            params.put("fieldConfigId", fieldConfigId);
            params.put("_", System.currentTimeMillis());

            String url = DsdHelper.asUrlParams(baseurl, params);
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.RequestTypeFieldsError.getValue()).toString();
        }
    }


    /**
     * Creates a service-desk request by copying six named fields from the bean into a new JSON
     * object and posting it to the plugin. Any other bean content is not forwarded. The
     * HttpServletRequest parameter is not read.
     */
    @RequestMapping(value = "/createRequest",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String createRequest(@RequestBody CreateRequestBean createRequestBean, HttpServletRequest request) throws JSONException {

        logger.info(String.format("createRequestBean = %s  ", createRequestBean.toString()));
        try {
            String url = jiraBaseUrl + pluginBaseUrl + "/serviceDeskRequest/createServiceDeskRequest";
            JSONObject jo = new JSONObject();
            jo.put("portalId", createRequestBean.getPortalId());
            jo.put("requestTypeId", createRequestBean.getRequestTypeId());
            jo.put("priority", createRequestBean.getPriority());
            jo.put("userName", createRequestBean.getUserName());
            jo.put("fieldType", createRequestBean.getFieldType());
            jo.put("fieldValues", createRequestBean.getFieldValues());

            long contentLength = new StringEntity(jo.toString(), "UTF-8").getContentLength();
            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doPostToJson(url, jiraAdminAccessToken, new ByteArrayInputStream(jo.toString().getBytes(StandardCharsets.UTF_8)), String.valueOf(contentLength));
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            // Unlike the other handlers, the failure reply carries the exception's own message,
            // which may be null, instead of a fixed ErrorCodeEnumCN text.
            return new JSONObject().put("status", "500").put("msg", e.getMessage()).toString();
        }
    }

    /**
     * Returns a project's components and priorities from the plugin. projectKey is appended to the
     * URL as received, without encoding.
     */
    @RequestMapping(value = "/getComponentInfo", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getComponentInfo(@QueryParam(value = "projectKey") String projectKey) throws JSONException {
        logger.info(String.format("projectKey = %s  ", projectKey));
        // Declared outside the try so the catch can log the URL that was actually attempted. It
        // stays empty if the failure happens before it is assigned.
        String url = "";
        try {
            url = jiraBaseUrl + pluginBaseUrl + "/serviceDesk/getProjectComponentsAndPriorities?projectKey=" + projectKey;

            AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, url, null);
            return jiraoAuthClient.doGetToJson(url, jiraAdminAccessToken);

        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==>url " + url);
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.ComponentInfoError.getValue()).toString();
        }
    }

    /**
     * Counts a user's requests by passing userName through the shared GET helper.
     */
    @RequestMapping(value = "/countRequest", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String countRequest(@QueryParam(value = "userName") String userName) throws JSONException {
        logger.info(String.format("userName = %s  ", userName));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);
            return doGetToJson("/serviceDeskRequest/countRequest", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.CountRequestError);
        }
    }

    /**
     * Lists a user's requests with optional filters and converts page-based paging into the
     * start/limit offsets the plugin expects. Filters that are blank or null are left out of the
     * parameters entirely rather than sent empty.
     */
    @RequestMapping(value = "/getMyRequestList", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getMyRequestList(@QueryParam(value = "userName") String userName ,
                                   @QueryParam(value = "searchTerm") String searchTerm ,
                                   @QueryParam(value = "status") String status ,
                                   @QueryParam(value = "reporter") String reporter,
                                   @QueryParam(value = "portalId") Integer portalId,
                                   @QueryParam(value = "requestTypeId") Integer requestTypeId,
                                   @QueryParam(value = "pageNo") Integer pageNo,
                                   @QueryParam(value = "pageSize") Integer pageSize,
                                   @QueryParam(value = "lastIssueId") Long lastIssueId
                                   ) throws JSONException {
        logger.info(String.format("userName = %s searchTerm = %s " +
                "status = %s reporter = %s portalId = %s  " +
                        "requestTypeId = %s pageNo = %s pageSize = %s",
                userName , searchTerm ,status ,reporter , portalId, requestTypeId, pageNo, pageSize ));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);

            if(StringUtils.isNotEmpty(searchTerm)) {
                params.put("searchTerm", searchTerm);
            }

            if(StringUtils.isNotEmpty(status)) {
                params.put("status", status);
            }

            // The reporter filter is sent to the plugin under the name "ownership".
            if(StringUtils.isNotEmpty(reporter)) {
                params.put("ownership", reporter);
            }

            if(Objects.nonNull(portalId)) {
                params.put("portalId", portalId);
            }

            if(Objects.nonNull(requestTypeId)) {
                params.put("requestTypeId", requestTypeId);
            }

            if(Objects.nonNull(lastIssueId)) {
                params.put("lastIssueId", lastIssueId);
            }

            // Pages count from 1, and values below 1 are clamped to the first page. For example,
            // pageNo 3 with pageSize 10 gives start 20, while pageNo 0 gives start 0. If pageNo or
            // pageSize is missing, unboxing throws and the catch returns QueryRequestError.
            // lastIssueId is forwarded but is not written to the log above.
            params.put("start", Math.max(pageNo - 1,0) * pageSize);
            params.put("limit", pageSize);
            return doGetToJson("/serviceDeskRequest/queryRequests", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.QueryRequestError);
        }
    }

    /**
     * Lists approvals for a user with the same optional filters and the same paging rule as
     * getMyRequestList, sent to the plugin's queryApprovals path.
     */
    @RequestMapping(value = "/getApprovalList", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getApprovalList(@QueryParam(value = "userName") String userName ,
                                   @QueryParam(value = "searchTerm") String searchTerm ,
                                   @QueryParam(value = "isPending") Boolean isPending ,
                                   @QueryParam(value = "portalId") Integer portalId,
                                   @QueryParam(value = "requestTypeId") Integer requestTypeId,
                                   @QueryParam(value = "pageNo") Integer pageNo,
                                   @QueryParam(value = "pageSize") Integer pageSize
    ) throws JSONException {
        logger.info(String.format("userName = %s searchTerm = %s isPending = %s portalId = %s requestTypeId = %s " +
                " pageNo = %s pageSize = %s ",
                userName , searchTerm , isPending ,portalId, requestTypeId,pageNo, pageSize ));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);

            if(StringUtils.isNotEmpty(searchTerm)) {
                params.put("searchTerm", searchTerm);
            }

            if(Objects.nonNull(portalId)) {
                params.put("portalId", portalId);
            }

            if(Objects.nonNull(requestTypeId)) {
                params.put("requestTypeId", requestTypeId);
            }

            // Defaults to pending approvals: a missing value or true sends true, and only an
            // explicit false sends false.
            params.put("isPending", Objects.isNull(isPending) || isPending ? true : false);
            // pageNo 2 with pageSize 5 gives start 5. A missing pageNo or pageSize throws during
            // unboxing and ends in QueryRequestError.
            params.put("start", Math.max(pageNo - 1,0) * pageSize);
            params.put("limit", pageSize);
            return doGetToJson("/serviceDeskRequest/queryApprovals", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.QueryRequestError);
        }
    }

    /**
     * Returns every portal together with its request types for userName by relaying the plugin's
     * reply.
     */
    @RequestMapping(value = "/getAllRequestType", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getAllRequestType(@QueryParam(value = "userName")String userName) throws JSONException {
        logger.info(String.format("userName = %s  ", userName));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);
            return doGetToJson("/serviceDesk/getAllPortalsAndRequestTypes", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.RequestPortalTypeInfoError);
        }
    }

    /**
     * Fetches one request, identified by issueId, as seen by the customer userName. Both values
     * are forwarded even when null.
     */
    @RequestMapping(value = "/getMyRequestDetail", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getMyRequestDetail(@QueryParam(value = "userName")String userName,@QueryParam(value = "issueId") Long issueId) throws JSONException {
        logger.info(String.format("userName = %s issueId = %s   ", userName, issueId));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);
            params.put("issueId", issueId);
            return doGetToJson("/serviceDeskRequest/getRequestByIssueIdForCustomer", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.QueryRequestDetailError);
        }
    }

    /**
     * Creates a comment by serialising the whole bean with fastjson and posting it to the plugin's
     * createComment path.
     */
    @RequestMapping(value = "/addComment",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String addComment(@RequestBody CommentBean commentBean) throws JSONException {
        logger.info(String.format("commentBean = %s ", commentBean.toString()));
        try {
            return doPostToJson("/sdComment/createComment", commentBean);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.AddRequestCommentError);
        }

    }

    /**
     * Runs a workflow transition on an issue on behalf of a customer. The comment is sent only
     * when it is non-empty. The call goes out as a GET through the shared helper even though it
     * changes the issue.
     */
    @RequestMapping(value = "/updateRequestStatus",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String updateRequestStatus(@QueryParam(value = "userName")String userName,
                                      @QueryParam(value = "comment")String comment,
                                      @QueryParam(value = "issueId")Long issueId,
                                      @QueryParam(value = "transitionId")Integer transitionId) throws JSONException {
        logger.info(String.format("userName = %s comment = %s issueId = %s transitionId = %s ", userName, comment, issueId,transitionId));
        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("userName", userName);
            params.put("issueId", issueId);
            params.put("transitionId", transitionId);

            if(StringUtils.isNotEmpty(comment)) {
                params.put("comment", comment);
            }
            return doGetToJson("/transition/executeCustomerTransition", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.UpdateRequestStatusError);
        }
    }

    /**
     * Posts the notice-mapping bean unchanged to the plugin, which stores or updates the mapping.
     */
    @RequestMapping(value = "/updateNotice",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String updateNotice(@RequestBody NoticeMappingBean noticeMappingBean) throws JSONException {
        logger.info(String.format("NoticeMappingBean = %s  ", noticeMappingBean.toString()));
        try {
            return doPostToJson("/serviceDeskRequest/updateNoticeMapping", noticeMappingBean);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.UpdateRequestNoticeError);
        }
    }

    /**
     * Posts the approver's decision bean to the plugin's answerApproval path.
     */
    @RequestMapping(value = "/answerApproval",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String answerApproval(@RequestBody ApprovalBean approvalBean) throws JSONException {
        logger.info(String.format("ApprovalBean = %s  ", approvalBean.toString()));
        try {
            return doPostToJson("/serviceDeskRequest/answerApproval", approvalBean);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.ApprovalRequestError);
        }
    }

    /**
     * Fetches the feedback token for an issue. issueId carries no binding annotation, and it is
     * forwarded as received.
     */
    @RequestMapping(value = "/getToken",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getFeedbackToken(Long issueId)throws JSONException {
        logger.info(String.format("issueId = %s  ", issueId));
        try {
            Map params = new HashMap();
            params.put("issueId", issueId);
            return doGetToJson("/serviceDeskRequest/getFeedbackToken", params);
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.QueryRequestTokenError);
        }

    }

    /**
     * Relays a feedback form to a URL taken from the body. Before sending, it removes the "url"
     * entry so that only the remaining fields are posted, and it forwards only when that URL
     * points at the configured Jira host. This is the one outbound call that goes through PostUtil
     * rather than the OAuth client, so no access token is attached.
     */
    @RequestMapping(value = "/feedback",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String feedback(@RequestBody Map params) throws JSONException {
        logger.info(String.format("params = %s  ", params.toString()));
        try {
            // A non-string url makes the cast throw ClassCastException, which ends in
            // FeedbackRequestError. A missing url is null and is rejected by isJiraUrl.
            String url = (String) params.get("url");
            params.remove("url");
            if (!isJiraUrl(url)) {
                logger.warn("feedback -> url is not on jira host: " + url);
                return errorMsg(ErrorCodeEnumCN.FeedbackRequestError);
            }
            PostUtil.sentPost(url, params);

            JSONObject jsonObject = new JSONObject();
            // Success is reported as the number 200, not the string "200" that several handlers
            // above use.
            jsonObject.put("status", 200);

            return jsonObject.toString();
        }catch (Exception e){
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + "  ==> ", e);
            return errorMsg(ErrorCodeEnumCN.FeedbackRequestError);
        }
    }

    /**
     * Searches for users the request can be shared with. searchText is trimmed, and null becomes
     * "", so the plugin always receives a string.
     */
    @RequestMapping(value = "/getShareUsers",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getShareUsers(@QueryParam("userName") String userName,
                                @QueryParam("portalId") Integer portalId,
                                @QueryParam("issueId") Long issueId,
                                @QueryParam("searchText") String searchText) throws JSONException {
        try {
            Map params = new HashMap();
            params.put("userName", userName);
            params.put("portalId", portalId);
            params.put("issueId", issueId);
            params.put("searchText", StringUtils.trimToEmpty(searchText));
            return doGetToJson("/serviceDeskRequest/getShareUsers", params);
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e);
            return errorMsg(ErrorCodeEnumCN.ShareSearchUserError);
        }
    }

    /**
     * Shares an issue with users, organisations or both. userKeys and orgIds are forwarded only
     * when non-empty, and their format is passed through unchanged.
     */
    @RequestMapping(value = "/shareToUserAndOrg",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String shareToUserAndOrg(@QueryParam("userName") String userName,
                                    @QueryParam("issueId") Long issueId,
                                    @QueryParam("userKeys") String userKeys,
                                    @QueryParam("orgIds") String orgIds) throws JSONException {
        try {
            Map params = Maps.newHashMap();
            params.put("userName", userName);
            params.put("issueId", issueId);
            if(StringUtils.isNotEmpty(userKeys)) {
                params.put("userKeys", userKeys);
            }
            if(StringUtils.isNotEmpty(orgIds)) {
                params.put("orgIds", orgIds);
            }

            return doGetToJson("/serviceDeskRequest/shareToUserAndOrg", params);
        }catch (OAuthProblemException e){
            logger.error(e);
            String errMsg = fetchJiraErrMsg(e.getParameters());
            if("".equals(errMsg)){
                return errorMsg(ErrorCodeEnumCN.ShareUserAndOrgError);
            } else {
                return errorMsg(errMsg);
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
            return errorMsg(ErrorCodeEnumCN.ShareUserAndOrgError);
        }
    }

    /**
     * Removes one user or organisation from an issue's share list. Either identifier is forwarded
     * only when non-empty, and failures reuse the sharing error code.
     */
    @RequestMapping(value = "/deleteSharedObject",produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String deleteSharedObject(@QueryParam("userName") String userName,
                                    @QueryParam("issueId") Long issueId,
                                    @QueryParam("userKey") String userKey,
                                    @QueryParam("orgId") String orgId) throws JSONException {
        try {
            Map params = Maps.newHashMap();
            params.put("userName", userName);
            params.put("issueId", issueId);
            if(StringUtils.isNotEmpty(userKey)) {
                params.put("userKey", userKey);
            }
            if(StringUtils.isNotEmpty(orgId)) {
                params.put("orgId", orgId);
            }

            return doGetToJson("/serviceDeskRequest/deleteSharedObject", params);
        }catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
            return errorMsg(ErrorCodeEnumCN.ShareUserAndOrgError);
        }
    }


    /**
     * Shared GET path for the later handlers. It prefixes url with jiraBaseUrl and pluginBaseUrl,
     * then passes params to the client's overload that takes a parameter map. Exceptions propagate
     * so each caller can pick its own error code.
     */
    private String doGetToJson(String url, Map<String, Object> params) throws Exception{
        String newUrl = jiraBaseUrl + pluginBaseUrl + url;

        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
        return client.doGetToJson(newUrl, jiraAdminAccessToken, params);
    }

    /**
     * Shared POST path. It serialises bean with fastjson, measures its UTF-8 byte length, and
     * streams the same bytes, so the declared length and the body agree.
     */
    private String doPostToJson(String url, Object bean) throws Exception {

        String newUrl = jiraBaseUrl + pluginBaseUrl + url;

        String jsonStr = JSON.toJSONString(bean);
        Long contentLength = new StringEntity(jsonStr, "UTF-8").getContentLength();

        AtlassianOAuthClient client = new AtlassianOAuthClient(consumerKey, consumerPrivateKey, newUrl, null);
        return client.doPostToJson(newUrl, jiraAdminAccessToken, new ByteArrayInputStream(jsonStr.getBytes("UTF-8")), contentLength.toString());
    }

    /**
     * Accepts a feedback URL only when its scheme, host and port match jiraBaseUrl; the path may
     * differ. The scheme and host comparisons ignore case.
     */
    private boolean isJiraUrl(String url) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(jiraBaseUrl)) {
            return false;
        }
        try {
            URI target = new URI(url);
            URI base = new URI(jiraBaseUrl);
            // A relative URL has no host and is rejected. getPort returns -1 when no port is
            // written, so a target that spells out the default port, such as :443, does not match
            // a base that omits it.
            return target.getHost() != null
                    && StringUtils.equalsIgnoreCase(target.getScheme(), base.getScheme())
                    && StringUtils.equalsIgnoreCase(target.getHost(), base.getHost())
                    && target.getPort() == base.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Builds the error body with status as the number 500 and the enum's message. Several handlers
     * above instead write the string "500", so callers receive both forms.
     */
    private String errorMsg(ErrorCodeEnumCN errorCode) throws JSONException{
        return  new JSONObject().put("status", 500).put("msg", errorCode.getValue()).toString();
    }

    /**
     * Same shape as the enum overload, but with a message passed in, which shareToUserAndOrg uses
     * for text extracted from Jira.
     */
    private String errorMsg(String msg) throws JSONException{
        return  new JSONObject().put("status", 500).put("msg", msg).toString();
    }

    /**
     * Reads the Jira error from the keys of the OAuth problem parameters, not their values. The
     * first key containing "errCode" is parsed as a JSON object, and its errMsg is returned. If no
     * key matches, the result is "", which the caller treats as having no message.
     */
    private String fetchJiraErrMsg(Map<String, Object> errParams) throws JSONException {
        for (String key:errParams.keySet()) {
            if(key.contains("errCode")){
                JSONObject jsonObject = new JSONObject(key);
                // getString throws JSONException when the parsed key has no errMsg. That exception
                // is not an OAuthProblemException, so it leaves the catch block and propagates out
                // of shareToUserAndOrg.
                return jsonObject.getString("errMsg");
            }
        }
        return "";
    }
}
