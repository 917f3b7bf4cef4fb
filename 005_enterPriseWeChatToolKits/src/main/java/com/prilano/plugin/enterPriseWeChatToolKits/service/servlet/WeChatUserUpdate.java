/*
 * Keeps the stored WeChat-to-Jira user bindings in step with both systems through a daily
 * background job. At startup, updateUserInfo schedules updateOrSetUserInfo. That method reads
 * every stored binding, fetches the person's current WeChat profile, and searches Jira over OAuth
 * by the stored Jira user name. When either check method reports a difference, udpateConfigUser
 * copies the fresh values into the binding and passes it to JsonFileUtils to be written back. The
 * Jira lookup returns a map holding jiraUserList and approveState, or an empty map when the
 * request or parsing fails; callers treat an empty map as no Jira data.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.JiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatUser;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.JsonFileUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WeChatUserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WeChatUserUpdate {
    private static final Logger logger = Logger.getLogger(WeChatUserUpdate.class);

    /**
     * These injected properties feed the Jira search: the base URL and plugin path form the
     * request URL, the consumer key and private key go to the OAuth client, and the admin access
     * token is sent with the GET.
     */
    @Value("${jiraBaseUrl}")
    private String jiraBaseUrl;
    @Value("${consumerKey}")
    private String consumerKey;
    @Value("${consumerPrivateKey}")
    private String consumerPrivateKey;
    @Value("${jiraAdminAccessToken}")
    private String jiraAdminAccessToken;
    @Value("${pluginBaseUrl}")
    private String pluginBaseUrl;
    /**
     * 启动时创建定时任务,每天更新用户Config配置文件中的信息与第三方系统的信息
     */
    @PostConstruct
    public void updateUserInfo()  {
        try {
            logger.info("start --------------> updateUserInfo");
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("WeChatUser-pool-%d").build();
            //定时任务线程池,按固定延迟执行任务
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2,namedThreadFactory);
            // The first run starts 1000 milliseconds after startup; later runs follow one day
            // after the previous run finishes.
            scheduledThreadPoolExecutor.scheduleWithFixedDelay(this::updateOrSetUserInfo,1000, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
        }catch (Exception e){
            // The exception itself is not logged, so a failure here leaves only this line and no
            // job is scheduled.
            logger.info("error --------------> updateUserInfo");
        }
    }

    public void updateOrSetUserInfo() {
        // Runs on a pool thread, and each binding is handled on its own inside forEach.
        List<WeChatAndJiraUser> lists = JsonFileUtils.getWeChatAndJiraUser();
        lists.forEach(user -> {
            //获取当前企业微信用户人员信息
            WeChatUser weChatUser = WeChatUserUtil.getWeChatUserInfo(user.getWeChatUserId());
            //获取当前第三方系统用户人员信息
            Map<String, Object> map = this.getWeChatAndJiraUserByJiraUserKey(user.getWeChatUserId(), user.getJiraUserName());
            //没有获取到微信用户信息,直接返回
            if (weChatUser == null){
                // This return leaves only the current lambda call, so the loop moves on to the
                // next binding; the Jira search above has already been made by then.
                return;
            }
            //判断用户信息是否有变化,没有发生变化,则不更新
            if (!(checkWeChatUserInfo(user,weChatUser) && checkJiraUserInfo(user,map))){
                // Reached when at least one check found a difference: both checks return true when
                // nothing changed, so the binding is rewritten if any compared field differs.
                System.out.println("全部一样");
                //如果有一个不一样,则整个文件进行重新写入
                udpateConfigUser(user,weChatUser,map);
            }
        });

    }

    /**
     * Overwrites the binding in place and persists it. Departments are replaced only when the
     * lists differ as sets, tested by containment both ways, so order or duplicates alone cause no
     * change. Name, mobile and email are copied every time.
     */
    public void udpateConfigUser(WeChatAndJiraUser user,WeChatUser weChatUser,Map<String, Object> map){
        //更新部门信息
        if (!(user.getDepts().containsAll(weChatUser.getDepts()) && weChatUser.getDepts().containsAll(user.getDepts()))){
            user.setDepts(weChatUser.getDepts());
        }
        //更新微信用户个人信息
        user.setWeChatUserName(weChatUser.getName());
        user.setWeChatMobile(weChatUser.getMobile());
        user.setWeChatEmail(weChatUser.getEmail());
        //更新JIRA用户个人信息
        List<JiraUser> list = new ArrayList<>();
        // An empty map means the Jira search failed; the list then stays empty and the stored Jira
        // fields keep their values.
        if (map.size() > 0) {
            list = (List<JiraUser>) map.get("jiraUserList");
        }
        // Only entries whose userKey equals the stored Jira user key are applied; if several
        // match, the last one's name and email win.
        list.stream().filter(l -> l.getUserKey().equals(user.getJiraUserKey())).collect(Collectors.toList()).forEach(newUser -> {
            user.setJiraUserName(newUser.getUserName());
            user.setJiraUserEmail(newUser.getEmail());
        });
        //进行整个文件的重新写入
        JsonFileUtils.createOrUpdateByJiraUserKey(user);
    }

    /**
     * 检验jira用户信息是否有变化
     * @param oldUser
     * @param map
     * @return
     */
    public boolean checkJiraUserInfo(WeChatAndJiraUser oldUser,Map<String, Object> map){
        // AtomicBoolean lets the lambda clear the flag, since captured locals must be effectively
        // final. The result stays true when the map is empty or no entry matches the stored key,
        // so missing Jira data counts as unchanged.
        AtomicBoolean result = new AtomicBoolean(true);
        //获取当前jira用户与微信用户绑定信息
        List<JiraUser> list = new ArrayList<>();
        if (map.size() > 0) {
            list = (List<JiraUser>) map.get("jiraUserList");
        }
        list.stream().filter(l -> l.getUserKey().equals(oldUser.getJiraUserKey())).collect(Collectors.toList()).forEach(newUser -> {
            // The stored name and email are dereferenced, so they must be non-null whenever an
            // entry matches.
            if (!oldUser.getJiraUserName().equals(newUser.getUserName())){
                result.set(false);
            }
            if (!oldUser.getJiraUserEmail().equals(newUser.getEmail())){
                result.set(false);
            }
        });
        return result.get();
    }

    /**
     * 校验微信用户信息是否有变化
     * @param oldUser
     * @param newUser
     * @return
     */
    public boolean checkWeChatUserInfo(WeChatAndJiraUser oldUser,WeChatUser newUser){
        // Compares name, mobile, email, then departments, returning false at the first difference;
        // stored values are dereferenced, so they must be non-null.
        if (!oldUser.getWeChatUserName().equals(newUser.getName())){
            return false;
        }
        if (!oldUser.getWeChatMobile().equals(newUser.getMobile())){
            return false;
        }else if (!oldUser.getWeChatEmail().equals(newUser.getEmail())){
            return false;
        }else {
            // Departments are compared in string form; for example, stored [1,2] and fetched [2,3]
            // give the difference [1,3], so false is returned.
            List<String> list = getDiffrent(castList(oldUser.getDepts()),castList(newUser.getDepts()));
            return list.size() <= 0;
        }
    }

    /**
     * Converts each element to its toString form; any non-List argument, including null, yields
     * null rather than an empty list.
     */
    public List<String> castList(Object obj){
        List<String> result = new ArrayList<String>();
        if(obj instanceof List<?>) {
            for (Object o : (List<?>) obj) {
                result.add(o.toString());
            }
            return result;
        }
        return null;
    }

    /**
     * 得到两个集合中的不等项
     * @param list1
     * @param list2
     * @return
     */
    private List<String> getDiffrent(List<String> list1, List<String> list2) {
        // Every element of the larger list starts at count 1. Each element of the smaller list
        // either adds 1 to an existing key or starts at 1, so keys left at 1 appeared in only one
        // list. Duplicates within the larger list collapse to one key, and the result follows
        // HashMap iteration order.
        List<String> diff = new ArrayList<>();
        long start = System.currentTimeMillis();
        Map<String, Integer> map = new HashMap<String, Integer>(list1.size() + list2.size());
        //找出元素个数多的集合
        List<String> maxList = list1;
        //元素个数少的集合
        List<String> minList = list2;
        if (list2.size() > list1.size()) {
            //元素个数多
            maxList = list2;
            //元素个数少
            minList = list1;
        }
        //将大集合的每一个元素都放入哈希表中(键为元素,值默认为1)
        for (String string : maxList) {
            map.put(string, 1);
        }
        for (String string : minList) {
            //从哈希表中拿出该元素的个数
            Integer count = map.get(string);
            if (count!= null) {
                //表中元素与当前元素相同,则+1
                map.put(string, ++count);
                continue;
            }
            //表中无此元素.直接放入
            map.put(string, 1);
        }
        //迭代哈希表,找出表中统计次数==1的元素,即为不同的元素
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() == 1) {
                //将只出现了一次的字符保存到集合中
                diff.add(entry.getKey());
            }
        }

        // Prints the elapsed milliseconds to standard output on every call.
        System.out.println("方法4 耗时：" + (System.currentTimeMillis() - start) + " 毫秒");
        return diff;
    }

    public Map<String, Object> getWeChatAndJiraUserByJiraUserKey(String weChatUserId,String query) {
        Map<String,Object> map = new HashMap<>();
        ArrayList<JiraUser> jiraUserList0 = new ArrayList<>();
        //连接jira系统查询用户
        AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey,jiraBaseUrl,null);
        // The query value is appended exactly as given, and type=all is fixed.
        String url = jiraBaseUrl + pluginBaseUrl +  "/jiraUser/searchJiraOrCustomer?query="+ query +"&type=all";
        return getStringObjectMap(weChatUserId, map, jiraUserList0, jiraoAuthClient, url);
    }

    private Map<String, Object> getStringObjectMap(String weChatUserId, Map<String, Object> map, ArrayList<JiraUser> jiraUserList0, AtlassianOAuthClient jiraoAuthClient, String url) {
        try {
            org.json.JSONObject jsonObject;
            org.json.JSONArray jsonArray;
            // The response is parsed as a JSON object whose values array holds one object per
            // user.
            String result = jiraoAuthClient.doGetToJson(url,jiraAdminAccessToken);
            jsonObject = new org.json.JSONObject(result);
            jsonArray = jsonObject.getJSONArray("values");
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject jo = jsonArray.getJSONObject(i);
                // isCustomer is true only when the string parses as true, ignoring case.
                JiraUser jiraUser = new JiraUser((jo.getString("userKey") != null ? jo.getString("userKey"): ""),
                        (jo.getString("avatar") != null ? jo.getString("avatar"): ""),
                        (jo.getString("userName") != null ? jo.getString("userName"): ""),
                        (jo.getString("displayName") != null ? jo.getString("displayName"):""),
                        (jo.getString("email") != null ? jo.getString("email"):""),
                        (jo.getString("isCustomer")!=null && Boolean.parseBoolean(jo.getString("isCustomer"))));
                jiraUserList0.add(jiraUser);
            }
            //判断当前用户是否已经认证
            List<WeChatAndJiraUser> users = JsonFileUtils.getApproveStateInfo();
            // Both keys are put only after the loop finishes, so after any exception the map has
            // neither key, even if jiraUserList0 was partly filled.
            map.put("approveState",checkIsApprove(users,weChatUserId));
            map.put("jiraUserList", jiraUserList0);
            return map;
        }catch (Exception e){
        }
        // Exceptions are swallowed without logging, and callers receive whatever the map holds.
        return map;
    }

    public boolean checkIsApprove(List<WeChatAndJiraUser> weChatAndJiraUserList,String weChatUserId){
        // True when any stored record has this WeChat user ID; duplicate records only raise the
        // count. Each stored ID is dereferenced, so none may be null.
        long count = weChatAndJiraUserList.stream().filter(weChatAndJiraUser -> weChatAndJiraUser.getWeChatUserId().equals(weChatUserId)).count();
        //存在数据说明用户已认证
        return count > 0;
    }
}
