/*
 * Declares five operations returning String, taking a chat user id, service desk id, parameter
 * map, JSON object or raw request body.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service;

import java.util.Map;

import org.json.JSONObject;

public interface InterfaceDataService {

    String queryPortals(String weChatUserId);

    String groupsAndRequest(String weChatUserId, String serviceDeskId);

    String getRequestTypeFields(Map<String, Object> requestParams);

    String createServiceDeskRequest(JSONObject requestParams);

    String knowledgeBaseSearch(String requestBodyMap);
}
