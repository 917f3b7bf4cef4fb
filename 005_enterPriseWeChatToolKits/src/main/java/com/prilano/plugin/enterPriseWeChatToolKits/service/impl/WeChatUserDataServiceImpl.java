/*
 * Keeps each chat user's conversation state for a service-desk request flow in a cache keyed by
 * the user id, and turns that state into service-desk requests. Values such as step, prompting,
 * quick-create and home page are written through setUserCache and read back through getUserCache,
 * which unwraps the map the cache manager holds. isPrompting checks menu replies, getRequestType
 * fetches a request type's fields, and getRequestField keeps its required text fields.
 * createRequest(localPath, ...) pairs the user's reply with the cached fields, submits them
 * through the passed InterfaceDataService and, on success, sends a link message and resets the
 * state through returnHome. getCountType keeps per-request-type usage counts under one cache key,
 * and xmlToInfo builds the reply XML.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.api.client.util.ArrayMap;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatMessageUserDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.ChooseServiceFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.cache.CacheManagerImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.cache.EntityCache;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.cache.ICacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sCorpID, used by xmlToInfo, is not declared here, so it comes from WeChatMessageUserDataService.
 */
public class WeChatUserDataServiceImpl extends WeChatMessageUserDataService {
    /**
     * 缓存类
     */
    ICacheManager cacheManager = new CacheManagerImpl();

    /**
     * 主页角标标记
     */
    int[] homeIndex = {1, 2, 3};

    /**
     * {@inheritDoc}
     * 内部将用户数据转为Map形式后，放入用户缓存中。
     */
    @Override
    public void setUserCache(String user, String key, Object value) {
        // Each call stores one key/value pair inside the entry kept for this user;
        // getStringObjectMap reads that entry back as a map, whether or not it is nested under the
        // user id.
        cacheManager.putCacheByKey(user, key, value, ConstantsUtils.TIME_OUT, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getUserCacheData(String user) {
        return getUserCache(user);
    }

    /**
     * {@inheritDoc}
     * 清除用户缓存，清除的同时会初始化默认值
     */
    @Override
    public void clearUserCache(String user) {
        // The whole user entry is dropped first, then step 0, prompting true and quick-create
        // false are written back, so readers such as foot, which parses the step value, still find
        // it after a reset.
        cacheManager.clearByKey(user);
        setUserCache(user, WeChatConstantEnum.STEP.getValue(), 0);
        setUserCache(user, WeChatConstantEnum.PROMPTING.getValue(), true);
        setUserCache(user, WeChatConstantEnum.QUICK_CREATE.getValue(), false);
    }

    /**
     * {@inheritDoc}
     * 内部会判断缓存中是否存在用户数据，若存在则将用户数据取出返回，
     * 若不存在，则会返回空Map
     */
    @Override
    public Map<String, Object> getUserCache(String user) {
        return getStringObjectMap(user, cacheManager);
    }

    /**
     * {@inheritDoc}
     * 内部会先判断缓存中用户数据内是否存在等待输入标识，若存在且标识为True
     * 则继续进行类型转换，判断是否为序号输入，以及是否存在于主选项内，并返回相应信息。
     */
    @Override
    public StringBuilder isPrompting(String user, String content) {
        // A null result means the input raised no error message here.
        StringBuilder message = null;
        Map<String, Object> userMap = getUserCacheData(user);
        // A missing flag counts as false; Boolean.parseBoolean accepts "true" in any letter case
        // and gives false for anything else.
        boolean prompting = userMap.get(WeChatConstantEnum.PROMPTING.getValue()) != null && Boolean.parseBoolean(userMap.get(WeChatConstantEnum.PROMPTING.getValue()).toString());
        //存在等待输入标识且标识为True
        if (prompting && !"".equals(content)) {
            try {
                // Text that is not a number throws NumberFormatException and is handled by the
                // catch block.
                int t = Integer.parseInt(content);
                // Numbers outside the range accepted by ChooseServiceFactory get the error
                // message, whatever page the user is on.
                if (!ChooseServiceFactory.validChooseSize(t)) {
                    message = new StringBuilder("\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u8f93\u5165\u5bf9\u5e94\u5e8f\u53f7");
                    return message;
                }
                // Once a home page choice is cached, later valid numbers pass through with a null
                // result and the stored choice is kept.
                if (userMap.get(WeChatConstantEnum.HOME_PAGE.getValue()) != null) { return message; }
                // With homeIndex {1, 2, 3}, the reply "2" stores HOME_PAGE 2 and returns null; a
                // number the factory accepts but homeIndex lacks falls through to the error
                // message below.
                if (ArrayUtils.contains(homeIndex, t)) {
                    setUserCache(user, WeChatConstantEnum.HOME_PAGE.getValue(), t);
                    return message;
                }
                return new StringBuilder("\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u8f93\u5165\u5bf9\u5e94\u5e8f\u53f7");
            } catch (Exception e) {
                // Free text is accepted, with a null result, only while step is 5, 1 or 3 and the
                // home page is 1; for example step "3" with home page "1" lets a typed description
                // through.
                if ((userMap.get("step").toString().equals("5") || userMap.get("step").toString().equals("1") || userMap.get("step").toString().equals("3")) && userMap.get("homePage").toString().equals("1")) {
                    return null;
                } else {
                    // Any other non-numeric reply prints the stack trace and gets the error
                    // message.
                    e.printStackTrace();
                    return new StringBuilder("\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u8f93\u5165\u5bf9\u5e94\u5e8f\u53f7");
                }
            }
        }
        return message;
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public String createRequest(String serviceDeskId, String requestTypeId, String userName, Map<String, String> fieldType, Map<String, String> fieldValues, InterfaceDataService interfaceDataService) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(WeChatConstantEnum.PORTAL_ID.getValue(), serviceDeskId);
            jo.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), requestTypeId);
            // Priority is always sent as an empty string.
            jo.put(WeChatConstantEnum.PRIORITY.getValue(), "");
            jo.put(WeChatConstantEnum.USER_NAME.getValue(), userName);
            jo.put(WeChatConstantEnum.FIELD_TYPE.getValue(), fieldType);
            jo.put(WeChatConstantEnum.FIELD_VALUES.getValue(), fieldValues);
            return interfaceDataService.createServiceDeskRequest(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //error
        return null;
    }

    /**
     * {@inheritdoc}
     * 内部会先获取缓存中用户数据，然后将投单输入的字段内容
     * 与用户数据结合，然后将组装的数据传输给接口创建请求，
     * 成功则发送跳转消息并返回主页
     */
    @Override
    public StringBuilder createRequest(String localPath, String content, WeChatAndJiraUserBean user, InterfaceDataService interfaceDataService) {
        // The cached request type, target project and field list from earlier steps are all read
        // from this one user map.
        Map<String, Object> userMap = getUserCache(user.getWeChatUserId());
        JSONArray jsonArray = new JSONArray();
        // REQUEST_TYPE_LIST takes precedence over REQUEST_TYPE; either value is wrapped as the
        // single element of jsonArray.
        if (userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()) == null) {
            jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()));
        } else {
            jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()));
        }
        com.alibaba.fastjson.JSONObject jsonObject1 = new com.alibaba.fastjson.JSONObject();
        if (jsonArray.size() > 0) {
            if (jsonArray.size() == 1) {
                // A cached list gives its first element as the request type; a cached object is
                // used as it is.
                if (jsonArray.get(0) instanceof JSONArray) {
                    jsonObject1 = (com.alibaba.fastjson.JSONObject) ((JSONArray) jsonArray.get(0)).get(0);
                } else {
                    jsonObject1 = (com.alibaba.fastjson.JSONObject) jsonArray.get(0);
                }
            } else {
                jsonObject1 = (com.alibaba.fastjson.JSONObject) jsonArray.get(0);
            }
        }
        //生成之前获取的字段信息
        List<Map> mapList = WebUtils.castList(userMap.get(WeChatConstantEnum.FIELD_VALUES.getValue()), Map.class);
        // The array is sized to the number of cached fields, and values[i] later fills field i.
        String[] values = new String[mapList.size()];
        if (mapList.size() > 0) {
            if (mapList.size() == 1) {
                // A single field takes the whole reply, so separator characters inside it are
                // kept.
                values[0] = content;
            } else {
                // With several fields the reply is split on the CHARACTER_ value, which
                // String.split reads as a regular expression; a reply with fewer parts than fields
                // makes the loop below throw, and the catch returns the input-error message.
                values = content.split(WeChatConstantEnum.CHARACTER_.getValue());
            }
        }
        Map<String, String> fieldType = new HashMap<>();
        Map<String, String> fieldValues = new HashMap<>();
        // The lambda cannot change a local int, so an AtomicInteger serves as the running index
        // that pairs the nth field map with the nth reply part.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        StringBuilder message;
        try {
            // A final copy of values for the lambda, since values may be reassigned above.
            String[] finalValues = values;
            mapList.forEach(map -> {
                //1、组装字段数据
                fieldType.put(map.get(WeChatConstantEnum.JIRA_FIELD.getValue()).toString(), map.get(WeChatConstantEnum.TYPE.getValue()).toString());
                fieldValues.put(map.get(WeChatConstantEnum.JIRA_FIELD.getValue()).toString()
                        , finalValues[atomicInteger.get()]
                );
                atomicInteger.getAndIncrement();
            });
            com.alibaba.fastjson.JSONObject objects1;
            // TARGET_PROJECT may hold a list, as getRequestType stores it when filtering, or a
            // single object; the first list element is used.
            if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) instanceof ArrayList) {
                objects1 = (com.alibaba.fastjson.JSONObject) WebUtils.castList(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()), com.alibaba.fastjson.JSONObject.class).get(0);
            } else {
                objects1 = (com.alibaba.fastjson.JSONObject) userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue());
            }
            //投单
            message = new StringBuilder("\u521b\u5efa\u8bf7\u6c42\uff01");
            String serviceDeskId = objects1.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
            String requestTypeId = jsonObject1.get(WeChatConstantEnum.ID.getValue()).toString();
            String userName = user.getJiraUserName();
            String s = createRequest(serviceDeskId, requestTypeId, userName, fieldType, fieldValues, interfaceDataService);
            com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(s);
            // Success needs a parsed response whose STATUS equals the STATUS_200 value; every
            // other response goes to the failure branch.
            if (object != null && object.get(WeChatConstantEnum.STATUS.getValue()).equals(WeChatConstantEnum.STATUS_200.getValue())) {
                com.alibaba.fastjson.JSONObject object1 = (com.alibaba.fastjson.JSONObject) object.get(WeChatConstantEnum.VALUES.getValue());
                String issueId = object1.get(WeChatConstantEnum.REQUEST_ID.getValue()).toString();
                // The link carries the user id encoded by CryptoUtil.encodeSrc and the new request
                // id, appended to the given localPath.
                String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&requestId=%s", localPath, CryptoUtil.encodeSrc(user.getWeChatUserId()), issueId);
                WechatMessageUtil.sendMsg(user, "\u8bf7\u6c42\u521b\u5efa\u6210\u529f\u70b9\u51fb\u8fdb\u5165\uff01", "\u521b\u5efa\u6210\u529f", link);
                // On success the reply is the home menu, and the user's cached flow state is
                // reset.
                return returnHome(user);
            } else {
                if (object == null) {
                    message.append("\n\n").append("\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\uff01");
                } else {
                    com.alibaba.fastjson.JSONObject object1 = (com.alibaba.fastjson.JSONObject) object.get(WeChatConstantEnum.VALUES.getValue());
                    // The service's own MSG text from the VALUES object is shown to the user.
                    message.append("\n\n").append(object1.get(WeChatConstantEnum.MSG.getValue()));
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a missing cache value, a failed cast or too few reply
            // parts, gives the same input-error reply.
            return new StringBuilder("\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u68c0\u67e5");
        }
        return "".equals(message.toString().trim()) ? null : message;
    }

    /**
     * {@inheritdoc}
     * 内部先会将请求类型内必填字段的key、serviceDeskId、
     * type和fieldName作为一个Map封装起来，然后循环存入一个
     * List中
     */
    @Override
    public List<Map<String, Object>> getRequestField(StringBuilder stringBuilder) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        // Set to false when any required field with a schema is neither a text field nor a text
        // area; the whole list is then discarded.
        AtomicBoolean fieldIsText = new AtomicBoolean(true);
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(stringBuilder.toString());
        JSONArray jsonArray = (JSONArray) jsonObject.get(WeChatConstantEnum.VALUES.getValue());
        // Only entries whose REQUIRED value is true are kept, so optional fields are never asked
        // for.
        jsonArray.stream().filter(j -> (boolean) ((com.alibaba.fastjson.JSONObject) j).get(WeChatConstantEnum.REQUIRED.getValue())).forEach(e -> {
            com.alibaba.fastjson.JSONObject object = (com.alibaba.fastjson.JSONObject) e;
            com.alibaba.fastjson.JSONObject jiraSchema = (com.alibaba.fastjson.JSONObject) object.get(WeChatConstantEnum.JIRA_SCHEMA.getValue());
            // Required fields without a JIRA_SCHEMA are skipped; they neither add a map nor change
            // the flag.
            if (jiraSchema != null) {
                if (!jiraSchema.get(WeChatConstantEnum.CUSTOM.getValue()).toString().equals(WeChatConstantEnum.TEXT_FIELD.getValue()) && !jiraSchema.get(WeChatConstantEnum.CUSTOM.getValue()).toString().equals(WeChatConstantEnum.TEXT_AREA.getValue())) {
                    fieldIsText.set(false);
                } else {
                    Map<String, Object> maps = new HashMap<>();
                    maps.put(WeChatConstantEnum.FIELD_NAME.getValue(), object.get(WeChatConstantEnum.FIELD_NAME.getValue()));
                    maps.put(WeChatConstantEnum.SERVICE_DESK_ID.getValue(), object.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()));
                    maps.put(WeChatConstantEnum.JIRA_FIELD.getValue(), object.get(WeChatConstantEnum.JIRA_FIELD.getValue()));
                    // The schema TYPE is kept so that createRequest can send it in fieldType for
                    // each field.
                    maps.put(WeChatConstantEnum.TYPE.getValue(), jiraSchema.get(WeChatConstantEnum.TYPE.getValue()));
                    mapList.add(maps);
                }
            }
        });
        // For example, a request type whose required fields are a text field and a select field
        // yields an empty list, not just the text field.
        if (!fieldIsText.get()) {
            return new ArrayList<>();
        }
        return mapList;
    }

    /**
     * 统计请求类型的使用次数，并返回缓存中的统计数据
     */
    public Object getCountType(String requestTypeId) {
        // The counts live under one fixed cache key, shared by every user of this cacheManager.
        if (cacheManager.getCacheByKey("requestTypeCount") != null) {
            int count = 0;
            try {
                // The stored value is a map from request type id to its count.
                Map m = (Map) cacheManager.getCacheByKey("requestTypeCount").getDatas();
                // A missing entry for this id throws; the catch then raises the count from 0 to 1.
                count = Integer.parseInt(m.get(requestTypeId).toString());
                count++;
            } catch (Exception e) {
                count++;
            }
            // The new map keeps the counts of other request types and updates only this id.
            Map<String, Integer> integerMap = new HashMap<>();
            // Any map already stored is copied, so counts for other request types survive the
            // replace below.
            Object existing = cacheManager.getCacheByKey("requestTypeCount") != null ? cacheManager.getCacheByKey("requestTypeCount").getDatas() : null;
            if (existing instanceof Map) {
                integerMap.putAll((Map) existing);
            }
            integerMap.put(requestTypeId, count);
            // The whole entry is replaced on each call with a fresh EntityCache holding the
            // updated map and the current time.
            cacheManager.putCache("requestTypeCount", new EntityCache(integerMap, 2592000000L, System.currentTimeMillis()));
        } else {
            // The first call creates the map with this id at 1; a stored {"10": 2} then becomes
            // {"10": 3} for id "10", or gains "11": 1 for id "11".
            Map<String, Integer> integerMap = new HashMap<>();
            integerMap.put(requestTypeId, 1);
            cacheManager.putCache("requestTypeCount", new EntityCache(integerMap, 2592000000L, System.currentTimeMillis()));
        }
        // The whole count map is returned, not only the count for this id.
        return cacheManager.getCacheByKey("requestTypeCount").getDatas();
    }

    /**
     * {@inheritdoc}
     * 内部会根据请求的服务台和用户查询条件，查询出其可见
     * 的服务分组数据，和请求类型的Id，查询请求类型下的字段
     * 详情数据，并返回
     */
    @Override
    public StringBuilder getRequestType(JSONArray jsonArray, StringBuilder stringBuilder, WeChatAndJiraUserBean user, List<Map<String, Object>> projects, int index, InterfaceDataService interfaceDataService) {
        // index picks the chosen request type from jsonArray, so it must be a valid position
        // there.
        com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) jsonArray.get(index);
        if (projects.size() > 1) {
            // With several projects, only those whose SERVICE_DESK_ID matches the request type's
            // PORTAL_ID are kept and cached as TARGET_PROJECT, which createRequest later reads; a
            // single project is neither filtered nor cached here.
            projects = projects.stream().filter(j -> j.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString().equals(jsonObject.get(WeChatConstantEnum.PORTAL_ID.getValue()).toString())).collect(Collectors.toList());
            setUserCache(user.getWeChatUserId(), WeChatConstantEnum.TARGET_PROJECT.getValue(), projects);
        }
        Map<String, Object> params = new ArrayMap();
        params.put(WeChatConstantEnum.USER_NAME.getValue(), user.getJiraUserName());
        // The first remaining project supplies both the portal id and the project id.
        params.put(WeChatConstantEnum.PORTAL_ID.getValue(), projects.get(0).get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()));
        params.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), jsonObject.get(WeChatConstantEnum.ID.getValue()));
        params.put(WeChatConstantEnum.ISSUE_TYPE_ID.getValue(), jsonObject.get(WeChatConstantEnum.ISSUE_TYPE_ID.getValue()));
        params.put(WeChatConstantEnum.PROJECT_ID.getValue(), projects.get(0).get(WeChatConstantEnum.PROJECT_ID.getValue()));
        String message = interfaceDataService.getRequestTypeFields(params);
        // The field response is appended to the caller's builder, and the same builder is
        // returned.
        return stringBuilder.append(message);
    }

    /**
     * {@inheritDoc}
     * 内部调用了清除缓存数据的方法，将输入打回零状态。同时
     * 对缓存数据重新赋值，将输入打开为待输入状态
     */
    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        StringBuilder stringBuilder = new StringBuilder();
        String weChatUserId = user.getWeChatUserId();
        try {
            // clearUserCache already seeds step, prompting and quick-create, and the same three
            // values are written again below.
            clearUserCache(user.getWeChatUserId());
            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 0);
            setUserCache(weChatUserId, WeChatConstantEnum.PROMPTING.getValue(), true);
            setUserCache(weChatUserId, WeChatConstantEnum.QUICK_CREATE.getValue(), false);
            return stringBuilder.append(ConstantsUtils.homeTitle);
        } catch (Exception e) {
            // On any exception the reply is the literal text "false" instead of the home menu.
            return new StringBuilder("false");
        }
    }

    /**
     * {@inheritdoc}
     * 内部先会用微信Id的Key，检出缓存中用户数据，将其数据
     * 取出，判断后续步数是否大于0。若后续步数大于0，则在
     * 字符串对象内追加提示信息。
     */
    @Override
    public void foot(WeChatAndJiraUserBean user, StringBuilder stringBuilder) {
        String weChatUserId = user.getWeChatUserId();
        Map<String, Object> userMap = getUserCache(weChatUserId);
        // The step value must be in the cache, which clearUserCache and returnHome make sure of.
        int step = Integer.parseInt(userMap.get(WeChatConstantEnum.STEP.getValue()).toString());
        // The footer is only added once the user has moved past step 0.
        if (step > 0) {
            stringBuilder.append(ConstantsUtils.footTitle);
        }
    }

    /**
     * {@inheritdoc}
     * 内部先会将传输的参数转为int类型，若无法转换或为0
     * 则直接返回false。然后将输入值进行减一操作，判断输入值
     * 是否小于传入的Size，小于则判断成功，返回true，否则
     * 返回false
     */
    @Override
    public boolean validSize(int sourceSize, String content) {
        int t;
        try {
            t = Integer.parseInt(content);
            // Zero and non-numeric text are both rejected before any range check.
            if (t == 0) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // The 1-based choice becomes a 0-based index: with sourceSize 3, "3" gives 2 < 3 and
        // passes, while "4" gives 3 < 3 and fails.
        return --t < sourceSize;
    }

    /**
     * 内部会将传来的字符串转为int类型，然后获取转换后的数
     * 值，对其进行判断，若数值大于0，则数值减一，否则不进行
     * 任何操作，返回转换后的数值
     */
    public int getNumSize(String content) {
        // Non-numeric text throws NumberFormatException to the caller; "3" gives index 2, while 0
        // and negative numbers are returned unchanged.
        int numSize = Integer.parseInt(content);
        if (numSize > 0) {
            numSize--;
        }
        return numSize;
    }

    /**
     * 内部会判断缓存中是否存在用户数据，若存在则将用户数据取出返回，
     * 若不存在，则会返回空Map
     *
     * @param user         用户缓存Key
     * @param cacheManager 缓存管理器
     */
    static Map<String, Object> getStringObjectMap(String user, ICacheManager cacheManager) {
        // When no entry exists, or its data is not a map, a new empty HashMap is returned, and
        // writes to it are not stored.
        if (cacheManager.getCacheByKey(user) != null) {
            Object o = cacheManager.getCacheByKey(user).getDatas();
            if (o instanceof Map) {
                Map<String, Object> map = WebUtils.castMap(o, Object.class);
                // If the data map has no entry under the user id, the outer map itself is
                // returned; otherwise the inner map stored under the user id is unwrapped.
                if (map == null || map.get(user) == null) { return map; }
                return WebUtils.castMap(map.get(user), Object.class);
            }
        }
        return new HashMap<>();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public String xmlToInfo(String toUserName, String msgType, String content, String msgId, String agentID) {
        // The current time in milliseconds is written as CreateTime.
        Long creteTime = System.currentTimeMillis();
        StringBuilder resultXml = new StringBuilder();
        // The three text values are CDATA-wrapped after escapeCData, while sCorpID is inserted as
        // it stands; a null text is appended as the word "null".
        resultXml.append("<xml><ToUserName><![CDATA[").append(escapeCData(toUserName)).append("]]>").append("</ToUserName>")
                .append("<FromUserName>").append("<![CDATA[").append(sCorpID).append("]]>").append("</FromUserName>")
                .append("<CreateTime>").append(creteTime).append("</CreateTime>").append("<MsgType>").append("<![CDATA[").append(escapeCData(msgType)).append("]]>").append("</MsgType>")
                .append("<Content>").append("<![CDATA[").append(escapeCData(content)).append("]]>").append("</Content>");
        // MsgId and AgentID are optional and are written as plain element text, only when
        // WebUtils.notNull accepts them.
        if (WebUtils.notNull(msgId)) { resultXml.append("<MsgId>").append(msgId).append("</MsgId>"); }
        if (WebUtils.notNull(agentID)) { resultXml.append("<AgentID>").append(agentID).append("</AgentID>"); }
        resultXml.append("</xml>");
        return resultXml.toString();
    }

    /**
     * 拆分文本中的CDATA结束标记，防止其提前结束CDATA段
     */
    private static String escapeCData(String text) {
        // For example "a]]>b" becomes "a]]]]><![CDATA[>b": the section closes after "]]" and a new
        // one opens with ">", so a parser still reads "a]]>b"; null stays null.
        return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
    }
}
