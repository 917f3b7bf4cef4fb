/*
 * Drives the second step of a chat-based quick request creation flow for a WeChat user linked to a
 * Jira service desk account. showMessage is the entry point: the literal portal keyword lists
 * portals, a reply that is a valid index into the cached search results goes to getAllStep2, and
 * any other text becomes a new search through getStep1. All steps share per-user state through the
 * inherited user cache (keys such as STEP, REQUEST_TYPE, REQUEST_TYPE_LIST, TARGET_PROJECT and
 * PORTALS), so each step reads what the step before it stored. getAllStep2 either asks for the
 * required fields or, when none are returned, sends a card with a prefilled creation link and
 * clears the cache.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatUserFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service; super.validSize shows that index checking comes from WeChatUserDataServiceImpl,
 * alongside the cache helpers called here.
 */
@Service
public class QuickCreateStepTwoImpl extends WeChatUserDataServiceImpl implements QuickCreateService {


    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user, String content, InterfaceDataService interfaceDataService, String localPath) {

        StringBuilder result = new StringBuilder();

        // The portal keyword is checked before the cache is read, so it works even when no search
        // has been cached yet.
        if ("门户".equals(content)){
            String portals = interfaceDataService.queryPortals(user.getJiraUserName());
            result.append(getPortals(portals,user));
        }else {

            Map<String, Object> userMap = getUserCache(user.getWeChatUserId());
            JSONArray jsonArray = (JSONArray) userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue());

            // A reply counts as a selection only when the QUICK_CREATE flag is true and validSize
            // accepts it against the number of cached request types; otherwise the same text is
            // treated as a new search term.
            boolean b = Boolean.parseBoolean(userMap.get(WeChatConstantEnum.QUICK_CREATE.getValue()).toString());
            if (b && validSize(jsonArray.size(), content)) {
                int numSize = getNumSize(content);
                // The chosen entry and its name are cached before getAllStep2 runs, because that
                // method and its helpers read REQUEST_TYPE_LIST and L_CONTENT back from the cache;
                // L_CONTENT later becomes the title in the creation link.
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.REQUEST_TYPE_LIST.getValue(), jsonArray.get(numSize));
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.L_CONTENT.getValue(), ((JSONObject) jsonArray.get(numSize)).get("name"));
                try {
                    result.append(getAllStep2(localPath, content, user, interfaceDataService));
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure while building the link is only printed, so the reply is
                    // then left empty.
                    e.printStackTrace();
                }
            } else result.append(getStep1(content, result, user, interfaceDataService));
        }
        return result;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // Returns a fixed text and ignores every argument.
        return new StringBuilder("第二部");
    }


    //获取所有项目（门户）
    public StringBuilder getPortals(String portals, WeChatAndJiraUserBean user) {
        StringBuilder stringBuilder = new StringBuilder("以下是为您找到的所有可查看的门户：请输入对应序号进入门户！");
        List<JSONObject> projects = WebUtils.getJsonObjectByKey(portals, WeChatConstantEnum.VALUES.getValue());
        // PORTALS and the IS_PORTAL flag make the next numeric reply resolve against portals in
        // getAllStep2 instead of against request types.
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.PORTALS.getValue(), projects);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.IS_PORTAL.getValue(), true);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 2);

        // Display numbering starts at 1; with portals A and B the text gets a blank line, "1. A",
        // a blank line, "2. B".
        AtomicInteger atomicInteger = new AtomicInteger(0);
        projects.forEach(portal -> {
            stringBuilder.append("\n\n" + (atomicInteger.get() + 1)+". ").append(portal.get(WeChatConstantEnum.NAME.getValue()));
            atomicInteger.getAndIncrement();
        });

        return stringBuilder;
    }

    /**
     * Searches the request types of all portals visible to the user for names containing query and
     * lists at most five, numbered from 1. The message argument is replaced at once, so callers
     * always get a fresh builder. STEP is set to 2 first and reset to 1 only when nothing matches,
     * which sends the next reply back to searching.
     */
    public StringBuilder getStep1(String query, StringBuilder message, WeChatAndJiraUserBean user, InterfaceDataService interfaceDataService) {
        String weChatUserId = user.getWeChatUserId();
        String userName = user.getJiraUserName();

        setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 2);
        setUserCache(weChatUserId, WeChatConstantEnum.L_CONTENT.getValue(), query);
        message = new StringBuilder("根据您的选择为您找到以下请求：");
        StringBuilder finalMessage;

        // 获取所有的portal
        List<JSONObject> projects = new ArrayList<>();
        String resourceStr = interfaceDataService.queryPortals(userName);
        // Cached under PROJECT so that getAllStep2 can later find the project matching the chosen
        // request type's portal.
        projects = WebUtils.getJsonObjectByKey(resourceStr, "");
        setUserCache(weChatUserId, WeChatConstantEnum.PROJECT.getValue(), projects);

        // REQUEST_TYPE_COUNT is a static map on WeChatUserFactory, so this entry is shared by all
        // users and each search overwrites it.
        WeChatUserFactory.REQUEST_TYPE_COUNT.put("allProject",projects);

        finalMessage = message;
        StringBuilder finalMessage1 = message;
        JSONArray allRequest = new JSONArray();
        // One groupsAndRequest call is made per portal; the groups of every portal are
        // concatenated in portal order, so the later numbering follows that order.
        projects.forEach(project -> {
            String serviceDeskId = project.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
            String portalName = project.get(WeChatConstantEnum.NAME.getValue()).toString();
            String requestInfo = interfaceDataService.groupsAndRequest(userName, serviceDeskId);
            JSONArray requestinfojo = JSONArray.parseArray(requestInfo);
            if (requestinfojo.size() > 0) allRequest.addAll(requestinfojo);
        });



        Supplier<JSONArray> supplier = JSONArray::new;
        //定义统一返回的list
        JSONArray typeArray = new JSONArray();
        JSONArray finalTypeArray = typeArray;
        // Matches land in typeArray through the side effect of finalTypeArray::add, not through
        // the stream's result, which is discarded; the terminal collect is what forces the lazy
        // maps to run. A request type found in several groups is added once per group, and
        // contains makes the match a case-sensitive substring test.
        allRequest.stream().map(jo -> ((JSONObject) jo).get(WeChatConstantEnum.REQUEST_TYPE_BEANS.getValue()))
                .map(type -> {
                    JSONArray tempType = (JSONArray) type;
                    tempType = tempType.stream().filter(requestType -> ((JSONObject) requestType).get(WeChatConstantEnum.NAME.getValue()).toString().contains(query))
                            .collect(Collectors.toCollection(supplier));
                    tempType = tempType.stream().map(finalTypeArray::add).collect(Collectors.toCollection(supplier));
                    return tempType;
                }).filter(e -> e.size() > 0).collect(Collectors.toCollection(supplier));

        // Example: seven matches keep the first five in search order and add the hint; the cache
        // then holds five, so only five numbers can be chosen on the next reply.
        if (typeArray.size() > 5) {
             typeArray = typeArray.stream().limit(5).collect(Collectors.toCollection(supplier));
            finalMessage1.append("\n\n").append("当前只显示查询出的前五条数据，如无您需要的数据，请输入更精确的内容查询！");
        }
        // Cached even when empty, because showMessage reads this array on the next reply to check
        // the chosen number.
        setUserCache(weChatUserId, WeChatConstantEnum.REQUEST_TYPE.getValue(), typeArray);

        AtomicInteger i = new AtomicInteger();

        if (typeArray.size() > 0) {
            typeArray.forEach(type -> {
                // finalMessage, finalMessage1 and message all refer to the same builder, so these
                // appends appear in the returned text.
                finalMessage.append("\n\n").append(i.get() + 1).append(". ").append(((JSONObject) type).get(WeChatConstantEnum.NAME.getValue()).toString());
                i.getAndIncrement();
            });
        } else {
            message.append("\n\n").append("没有找到改请求，请重新输入！");
            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 1);
        }
        return message;
    }

    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user) {
        // Delegates unchanged to the parent implementation.
        return super.returnHome(user);
    }

    /**
     * 处理用户选择的序号：门户模式下列出请求组，否则进入请求类型的字段填写或发送创建卡片
     *
     * @param localPath
     * @param content
     * @param user
     * @param interfaceDataService
     * @return
     * @throws UnsupportedEncodingException
     */
    private StringBuilder getAllStep2(String localPath, String content, WeChatAndJiraUserBean user, InterfaceDataService interfaceDataService) throws UnsupportedEncodingException {
        String weChatUserId = user.getWeChatUserId();

        Map<String, Object> userMap = getUserCache(weChatUserId);

        // A missing flag counts as false, so after a plain search the reply goes down the
        // request-type path.
        boolean isPortal = userMap.get("isPortal") != null && Boolean.parseBoolean(userMap.get("isPortal").toString());

        StringBuilder message = new StringBuilder();
        //选择索引判断
        if (isPortal) {
            message = new StringBuilder("选择了门户");
            // The reply is checked against the portal list cached by getPortals, and the chosen
            // portal is stored under TARGET_PROJECT as a single JSONObject, a form the creation
            // branch below also accepts.
            List<JSONObject> jsonObjects = WebUtils.castList(userMap.get(WeChatConstantEnum.PORTALS.getValue()), JSONObject.class);
            if (super.validSize(jsonObjects.size(), content)) {
                message.append(jsonObjects.get(getNumSize(content)).get(WeChatConstantEnum.NAME.getValue()).toString());
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.TARGET_PROJECT.getValue(), jsonObjects.get(getNumSize(content)));
                JSONObject jsonObject = jsonObjects.get(getNumSize(content));
                String serviceDeskId = jsonObject.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString();
                JSONArray jsonArray = JSONArray.parseArray(interfaceDataService.groupsAndRequest(user.getJiraUserName(), serviceDeskId));
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.GROUP_AND_TYPE.getValue(), jsonArray);

                message.append("\n\n").append("请选择对应的请求组:");
                StringBuilder finalMessage = message;
                AtomicInteger atomicInteger = new AtomicInteger(0);
                jsonArray.forEach(ja -> {
                    finalMessage.append("\n\n").append((atomicInteger.get() + 1)).append(". ").append(((JSONObject) ja).get(WeChatConstantEnum.NAME.getValue()));
                    atomicInteger.getAndIncrement();
                });
                // STEP 3 and GROUP_AND_TYPE pass the group choice on to the next step; this branch
                // returns early and keeps the cache.
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 3);
            // 输入错误，请重新输入对应序号
            } else message = new StringBuilder("输入错误，请重新输入对应序号");
            return message;
        }

        // Set before the lookups; it is lowered to 2 again when no required fields are returned.
        setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 3);

        boolean isYc = false;

        // Called only for its cache side effect: with several request types and a valid reply it
        // stores the chosen one under REQUEST_TYPE_LIST, and its returned text is dropped.
        getStep2((JSONArray) userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()), user, content, userMap, interfaceDataService);
        JSONArray jsonArray = new JSONArray();

        // Wraps one element: the selected JSONObject when REQUEST_TYPE_LIST is set, otherwise the
        // whole REQUEST_TYPE array, which the next check unwraps into its entries.
        if (userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()) == null) {
            jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE.getValue()));
        } else jsonArray.add(userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()));

        if (jsonArray.size() == 1 && jsonArray.get(0) instanceof JSONArray) {
            jsonArray = (JSONArray) jsonArray.get(0);
        }

        StringBuilder message1;

        // With one entry the index is fixed by passing "0" instead of the reply; with several, the
        // reply picks the entry inside getStep3.
        if (jsonArray.size() > 1) message1 = getStep3(jsonArray, user, content, userMap, interfaceDataService);
        else message1 = getStep3(jsonArray, user, "0", userMap, interfaceDataService);


        // getRequestField parses the required fields out of the text produced by getRequestType;
        // each map's FIELD_NAME becomes one prompt line.
        List<Map<String, Object>> mapList = getRequestField(message1);

        List<String> strings = mapList.stream().map(m -> "\n\n" + m.get(WeChatConstantEnum.FIELD_NAME.getValue()).toString()).collect(Collectors.toList());

        Map<String, String> map = new HashMap<>();


        if (mapList.size() > 0) {
            message1 = new StringBuilder("");
            // Example: three required fields give a prompt asking for 3 values separated by '#',
            // followed by each field name after a blank line; the maps are cached under
            // FIELD_VALUES for the reply that follows.
            if (mapList.size() > 1) message1.append("请输入以下").append(mapList.size()).append("条必填字段,多个字段间以'#'隔开");
            else message1.append("请输入下面必填字段");

            StringBuilder finalMessage = new StringBuilder();
            strings.forEach(finalMessage::append);

            message1.append(finalMessage);
            setUserCache(weChatUserId, WeChatConstantEnum.FIELD_VALUES.getValue(), mapList);
            // message is still empty here, so only the prompt is returned, while STEP stays 3 and
            // the cache is kept.
            return message.append(message1);
        } else {
            setUserCache(weChatUserId, WeChatConstantEnum.STEP.getValue(), 2);
            map.put(WeChatConstantEnum.USER_NAME.getValue(), user.getJiraUserName());
            JSONObject object;
            // TARGET_PROJECT holds either a single JSONObject from portal selection or a list
            // cached by an earlier pass through the null case below; both forms are reduced to one
            // project.
            if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) instanceof ArrayList) {
                object = WebUtils.castList(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()), JSONObject.class).get(0);
            } else object = (JSONObject) userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue());

            JSONObject requestTypeList = ((JSONObject) userMap.get(WeChatConstantEnum.REQUEST_TYPE_LIST.getValue()));
            if (object == null) {
                // Without a chosen portal, the project is taken from the searched PROJECT list by
                // matching its ID to the request type's PORTAL_ID, and the filtered list is
                // cached.
                List<JSONObject> jsonArray1 = (ArrayList) userMap.get(WeChatConstantEnum.PROJECT.getValue());
                // 只保留与所选请求类型门户ID相同的项目
                jsonArray1 = jsonArray1.stream().filter(j -> j.get(WeChatConstantEnum.ID.getValue()).toString().equals(requestTypeList.get(WeChatConstantEnum.PORTAL_ID.getValue()).toString())).collect(Collectors.toList());
                object = jsonArray1.get(0);
                setUserCache(user.getWeChatUserId(), WeChatConstantEnum.TARGET_PROJECT.getValue(), jsonArray1);
            }

            // The map carries what the card page needs to prefill creation: the title from
            // L_CONTENT, the service desk id, request type id, issue type id and project id, and
            // QUICK_TYPE "1".
            map.put(WeChatConstantEnum.TITLE_NAME.getValue(), userMap.get(WeChatConstantEnum.L_CONTENT.getValue()).toString());
            map.put(WeChatConstantEnum.PORTAL_ID.getValue(), object.get(WeChatConstantEnum.SERVICE_DESK_ID.getValue()).toString());
            map.put(WeChatConstantEnum.REQUEST_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ID.getValue()).toString());
            map.put(WeChatConstantEnum.ISSUE_TYPE_ID.getValue(), requestTypeList.get(WeChatConstantEnum.ISSUE_TYPE_ID.getValue()).toString());
            map.put(WeChatConstantEnum.PROJECT_ID.getValue(), object.get( WeChatConstantEnum.PROJECT_ID.getValue()).toString());
            map.put(WeChatConstantEnum.QUICK_TYPE.getValue(),"1");
            message1 = new StringBuilder("该请求必填字段包含非文本控件，请进入卡片链接内操作！")
                    .append("\n\n")
                    .append("暂时快捷创建只支持非空字段为文本的类型");
            isYc = true;
        }

        // Only the branch with no required fields reaches this point, since the other one returns
        // earlier, so isYc is true here. The cache can be cleared before sending because map
        // already holds every value the link needs.
        clearUserCache(weChatUserId);
        message.append(ConstantsUtils.homeTitle);
        if (isYc) {
            // The link embeds the encrypted WeChat user id and the UTF-8 URL-encoded JSON of map
            // as quickType; URLEncoder is the source of the declared UnsupportedEncodingException.
            String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s&quickType=%s", localPath, CryptoUtil.encodeSrc(weChatUserId), URLEncoder.encode(JSONObject.toJSONString(map), "utf-8"));
            // The card goes out through WechatMessageUtil, while the returned text holds only the
            // home title.
            WechatMessageUtil.sendMsg(user, message1.toString(), "请求创建", link);
            return message;
        }

        return message;
    }


    /**
     * 获取第二步
     *
     * @param jsonArray
     * @param user
     * @param content
     * @param userMap
     */
    public StringBuilder getStep2(JSONArray jsonArray, WeChatAndJiraUserBean user, String content, Map<String, Object> userMap, InterfaceDataService interfaceDataService) {
        // Projects are taken from TARGET_PROJECT when it is set, else from PROJECT, by parsing the
        // string form of the cached value again.
        StringBuilder stringBuilder = new StringBuilder();
        String weChatUserId = user.getWeChatUserId();

        List<Map<String, Object>> projects;
        if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null) {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        } else {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }

        if (jsonArray != null) {
            // A single request type needs no reply and is resolved at index 0 through
            // getRequestType, whose text is returned.
            if (jsonArray.size() == 1) {
                return getRequestType(jsonArray, stringBuilder, user, projects, 0, interfaceDataService);
            } else {
                // With several types, a reply rejected by validSize leaves the cache untouched and
                // returns an empty builder.
                if (super.validSize(jsonArray.size(), content)) {
                    int numsize = getNumSize(content);
                    stringBuilder = new StringBuilder("您输入的是" + content).append("\n\n").append("您选择的是：").append(((JSONObject) jsonArray.get(numsize)).get(WeChatConstantEnum.NAME.getValue()));

                    int finalNumsize = numsize;
                    // 筛选出所选请求类型所属门户的项目
                    projects = projects.stream().filter(project -> project.get(WeChatConstantEnum.ID.getValue()).equals(((JSONObject) jsonArray.get(finalNumsize)).get(WeChatConstantEnum.PORTAL_ID.getValue())))
                            .collect(Collectors.toList());

                    // REQUEST_TYPE_LIST is the only result of this branch that outlives the call,
                    // and getAllStep2 reads it back.
                    setUserCache(weChatUserId, WeChatConstantEnum.REQUEST_TYPE_LIST.getValue(), jsonArray.get(numsize));
                }
            }
        }
        return stringBuilder;
    }

    public StringBuilder getStep3(JSONArray jsonArray, WeChatAndJiraUserBean user, String content, Map<String, Object> userMap, InterfaceDataService interfaceDataService) {

        // The reply is turned into one index that is used at two levels: if the entry at that
        // index is itself an array, such as a group's list, the code descends into it and
        // getRequestType is then called with the same index inside it.
        if (jsonArray.get(getNumSize(content)) instanceof JSONArray) {
            jsonArray = (JSONArray) jsonArray.get(getNumSize(content));
        }

        List<Map<String, Object>> projects;
        // Projects are chosen the same way as in getStep2, preferring TARGET_PROJECT over the
        // searched PROJECT list.
        if (userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()) == null) {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.PROJECT.getValue()).toString());
        } else {
            projects = WebUtils.getJsonObjectByKey(userMap.get(WeChatConstantEnum.TARGET_PROJECT.getValue()).toString());
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = getRequestType(jsonArray, stringBuilder, user, projects, getNumSize(content), interfaceDataService);

        return stringBuilder;
    }

}
