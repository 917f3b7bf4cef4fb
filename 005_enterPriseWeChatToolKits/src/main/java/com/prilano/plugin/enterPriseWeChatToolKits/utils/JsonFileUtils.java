/*
 * Keeps user records that link an enterprise WeChat account to a Jira account in one JSON array
 * file, and offers lookups and updates over it. Each lookup calls readJsonFile, which parses the
 * whole file into a JSONArray. It then scans the entries in file order and turns matches into
 * WeChatAndJiraUser objects through the private JSON-to-object converter. The write methods are
 * synchronized on the class: each re-reads the file, changes the array in memory, then rewrites
 * the whole file with truncation, so the next read sees the result. The file location is fixed
 * once in the static block, and writeLocalJson separately writes a fastjson list to any given
 * path.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUser;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatDepartment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileUtils {
    /**
     * Resolved once when the class loads; every read and every rewrite in this class goes to this
     * one file.
     */
    private static File jsonFile;
    /**
     * Only getWeChatAndJiraUser(String) reads it, under the key "weChatAndJiraUsers", and nothing
     * in this class puts into it, so that key must be filled before that call.
     */
    public static Map<String, List<WeChatAndJiraUser>> stringListMap = new HashMap<>();

    /**
     * 路径在WEB-INF同层或下层(config)
     */
    static {
        try {
            // Derives the path from the classpath root, for example /app/WEB-INF/classes/ becomes
            // /app/WEB-INF/ and then /app/WEB-INF/config/weChatAndJiraUser.json; replace removes
            // every occurrence of "classes" in the path, not just the last folder.
            jsonFile = new File
                    (JsonFileUtils
                            .class
                            .getClassLoader()
                            .getResource("/")
                            .toURI()
                            .getPath()
                            .replace("classes", "") + "config/weChatAndJiraUser.json"
                    );
        } catch (Exception e) {
            // When the root cannot be resolved, the trace is printed and jsonFile keeps its
            // default null.
            e.printStackTrace();
        }
    }



    /**
     * 获取存放信息的Map对象
     *
     * @return Map
     */
    public static Map<String, WeChatAndJiraUser> getMapforWeChatAndJiraUser() {
        // Keyed by jiraUserKey; if two entries share a key, put keeps the later one in file order.
        Map<String, WeChatAndJiraUser> obj = new HashMap<>();
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = null;
            try {
                jo = ja.getJSONObject(i);
                String key = jo.getString("jiraUserKey");
                WeChatAndJiraUser user = convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo);
                // An entry without jiraUserKey makes getString throw, and the catch below skips
                // just that entry.
                obj.put(key, user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static List<WeChatAndJiraUser> getWeChatAndJiraUser(String weChatUserId) {
        List<WeChatAndJiraUser> weChatAndJiraUsers = stringListMap.get("weChatAndJiraUsers");
        // Returns every cached record with this WeChat id, or an empty list when none match; it
        // does not touch the file.
        return weChatAndJiraUsers.stream().filter(w -> w.getWeChatUserId().equals(weChatUserId)).collect(Collectors.toList());
    }

    /**
     * 根据企业微信的用戶ID,獲取用戶信息 WeChatAndJiraUser 对象
     */
    public static WeChatAndJiraUser getWeChatAndJiraUserByWeChatUserId(String weChatUserId) {
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = null;
            try {
                jo = ja.getJSONObject(i);
                // Returns the first entry in file order whose weChatUserId matches; an entry
                // lacking that field throws and is skipped by the catch.
                if (!weChatUserId.equals(jo.getString("weChatUserId"))) {
                    continue;
                } else {
                    return convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null when no entry matches or the file could not be read, since readJsonFile then yields
        // an empty array.
        return null;
    }

    /**
     * 根据Jira的用戶key,获取用戶信息 WeChatAndJiraUser 对象
     */
    public static WeChatAndJiraUser getWeChatAndJiraUserByJiraUserKey(String jiraUserKey) {
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = null;
            try {
                jo = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Entries without jiraUserKey are passed over through has() instead of an exception.
            if (jo.has("jiraUserKey")) {
                try {
                    if (!jiraUserKey.equals(jo.getString("jiraUserKey"))) {
                        continue;
                    } else {
                        return convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取用戶信息 WeChatAndJiraUser 对象
     */
    public static List<WeChatAndJiraUser> getWeChatAndJiraUser() {
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        List<WeChatAndJiraUser> users = new ArrayList<WeChatAndJiraUser>();
        // One element per stored entry, in file order; an entry the converter cannot read adds
        // null to the list.
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = null;
            try {
                jo = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            users.add(convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo));
        }
        return users;
    }

    /**
     * 根据邮件地址获取用户信息
     *
     * @param jiraUserEmail
     * @return
     */
    public static WeChatAndJiraUser getWeChatAndJiraUserByJiraUserEmail(String jiraUserEmail) throws JSONException {
        WeChatAndJiraUser user = null;
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // Unlike the other lookups, a malformed entry here throws JSONException to the caller
            // instead of being skipped; entries without jiraUserEmail are passed over.
            if (jo.has("jiraUserEmail") && jiraUserEmail.equals(jo.getString("jiraUserEmail"))) {
                return convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo);
            }
        }
        return user;
    }

    /**
     * 以微信 UserId 做为判断是否可以覆盖写入
     *
     * @param weChatAndJiraUser string
     * @return boolean
     */
    public static synchronized boolean createOrUpdateByWeChatUserId(WeChatAndJiraUser weChatAndJiraUser) {
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        // The file is read fully, and the new array built, before the writer opens it with
        // truncation, so an exception on the way leaves the file as it was. The updates are
        // synchronized, so none reads the file while another is rewriting it.
        BufferedWriter writer = null;
        try {
            JSONObject newJO = convert_WeChatAndJiraUser_2_JSON_FILE_JSONObject(weChatAndJiraUser);
            // 是否存在相同的用戶信息
            boolean hasThisUser = false;
            // The loop does not stop at the first hit, so every entry with this weChatUserId is
            // replaced by the new record.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // An entry lacking weChatUserId throws here; the catch returns false before the
                // file is opened, so nothing is written.
                if (weChatAndJiraUser.getWeChatUserId().equals(jo.getString("weChatUserId"))) {
                    // 存在相同的用戶信息,就覆盖写入,不添加新的用户信息
                    hasThisUser = true;
                    ja.put(i, newJO);
                }
            }
            // 如果不存在相同的用戶信息,存放这个新用戶的信息
            if (!hasThisUser) {
                // A new user goes to the end of the array, keeping the order of existing entries.
                ja.put(newJO);
            }
            // The false flag truncates the file, so the whole array written next replaces its
            // previous content.
            writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(jsonFile, false),
                            StandardCharsets.UTF_8
                    )
            );
            writer.write(ja.toString());
            // The finally block still runs after this return, and closing the writer flushes the
            // buffered text to disk.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 以Jira UserKEY 做为判断是否可以覆盖写入
     *
     * @param weChatAndJiraUser string
     * @return boolean
     */
    public static synchronized boolean createOrUpdateByJiraUserKey(WeChatAndJiraUser weChatAndJiraUser) {
        /** 读取Json文件 */
        JSONArray ja = readJsonFile();
        BufferedWriter writer = null;
        try {
            JSONObject newJO = convert_WeChatAndJiraUser_2_JSON_FILE_JSONObject(weChatAndJiraUser);
            // 是否存在相同的用戶信息
            boolean hasThisUser = false;
            // Same flow as createOrUpdateByWeChatUserId, except that records are matched by Jira
            // user key.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // Each stored entry needs a jiraUserKey, or getString throws and the whole update
                // fails, before the file is opened for writing.
                if (weChatAndJiraUser.getJiraUserKey().equals(jo.getString("jiraUserKey"))) {
                    // 存在相同的用戶信息,就覆盖写入,不添加新的用户信息
                    hasThisUser = true;
                    // Every matching entry is overwritten, so duplicates of the key all end up
                    // holding the same new record.
                    ja.put(i, newJO);
                }
            }
            // 如果不存在相同的用戶信息,存放这个新用戶的信息
            if (!hasThisUser) {
                // Appended only when no stored entry carried this key.
                ja.put(newJO);
            }
            writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(jsonFile, false),
                            StandardCharsets.UTF_8
                    )
            );
            writer.write(ja.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新 jiraAccessToken
     */
    public static synchronized boolean updateJiraAccessToken(String weChatUserId, String jiraAccessToken) {
        // A first read checks that the user exists; when none does, the method returns false and
        // the file is left unchanged.
        WeChatAndJiraUser weChatAndJiraUser = getWeChatAndJiraUserByWeChatUserId(weChatUserId);
        if (weChatAndJiraUser != null) {
            /** 读取Json文件 */
            JSONArray ja = readJsonFile();
            BufferedWriter writer = null;
            try {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    if (weChatUserId.equals(jo.getString("weChatUserId"))) {
                        // jo is the element held inside ja, so put changes the array directly; the
                        // ja.put(i, jo) that follows stores the same object again.
                        jo.put("jiraAccessToken", jiraAccessToken);
                        ja.put(i, jo);
                    }
                }
                // Written only after every matching entry has its token replaced, since all of
                // them are changed in memory first.
                writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(jsonFile, false),
                                StandardCharsets.UTF_8
                        )
                );
                writer.write(ja.toString());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 将 Json 文件的信息,读取成 Json 数组
     */
    public static JSONArray readJsonFile() {
        FileReader fileReader = null;
        Reader reader = null;
        try {
            fileReader = new FileReader(jsonFile);
            // 更方便读取字符流
            reader = new InputStreamReader(new FileInputStream(jsonFile), StandardCharsets.UTF_8);
            // Characters are decoded as UTF-8 through reader, one at a time, whatever the platform
            // default charset is.
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            fileReader.close();
            reader.close();
            // Surrounding whitespace is trimmed, but the content must be a JSON array; an empty
            // file or a top-level object throws JSONException.
            return new JSONArray(sb.toString().trim());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a missing file or unparsable content. Callers then see no entries, and a
        // createOrUpdate call would rewrite the file holding only its new record.
        return new JSONArray();
    }





    /**
     * JSON_FILE_JO TO JAVA obj ***
     */
    private static WeChatAndJiraUser convert_JSON_FILE_JO_2_WeChatAndJiraUser(JSONObject jo) {
        try {
            // Missing string fields become empty strings, and a missing isBind becomes 0, so
            // partial entries still convert.
            String weChatUserId = jo.has("weChatUserId") ? jo.getString("weChatUserId") : "";
            String weChatUserName = jo.has("weChatUserName") ? jo.getString("weChatUserName") : "";
            String weChatMobile = jo.has("weChatMobile") ? jo.getString("weChatMobile") : "";
            String weChatEmail = jo.has("weChatEmail") ? jo.getString("weChatEmail") : "";
            // weChatDepts is the one required field; without it getJSONArray throws and the method
            // returns null.
            JSONArray weChatDeptsJA = jo.getJSONArray("weChatDepts");
            ArrayList<WeChatDepartment> deptList = new ArrayList<>();
            for (int i = 0; i < weChatDeptsJA.length(); i++) {
                JSONObject deptJO = weChatDeptsJA.getJSONObject(i);
                WeChatDepartment weChatDepartment =
                        new WeChatDepartment(
                                deptJO.getInt("id"),
                                deptJO.getString("name"),
                                deptJO.getInt("id"));
                deptList.add(weChatDepartment);
            }
            String userType = jo.has("userType") ? jo.getString("userType") : "";
            int isBind = jo.has("isBind") ? jo.getInt("isBind") : 0;
            String jiraUserKey = jo.has("jiraUserKey") ? jo.getString("jiraUserKey") : "";
            String jiraUserName = jo.has("jiraUserName") ? jo.getString("jiraUserName") : "";
            String jiraUserEmail = jo.has("jiraUserEmail") ? jo.getString("jiraUserEmail") : "";
            String jiraAccessToken = jo.has("jiraAccessToken") ? jo.getString("jiraAccessToken") : "";
            // approveState is stored as text ("true") or, once written back, as a JSON boolean;
            // either is read through its text, so only "true" in any letter case counts as true.
            Boolean approveState = jo.has("approveState") ? Boolean.valueOf(String.valueOf(jo.get("approveState"))) : false;
            // Fields are passed in the constructor's positional order, so the argument list must
            // follow that signature exactly.
            return new WeChatAndJiraUser(weChatUserId, weChatUserName, weChatMobile, weChatEmail, deptList, userType,
                    isBind, jiraUserKey, jiraUserName, jiraUserEmail, jiraAccessToken, approveState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null signals a conversion failure, and the lookup methods pass it on as their result.
        return null;
    }

    /**
     * JAVA obj TO JSON_FILE_JO ***
     */
    private static JSONObject convert_WeChatAndJiraUser_2_JSON_FILE_JSONObject(WeChatAndJiraUser weChatAndJiraUser) {
        // getDepts must not be null, or forEach throws before any JSON is built.
        List<WeChatDepartment> weChatDepts = weChatAndJiraUser.getDepts();
        JSONArray newDeptsJA = new JSONArray();
        /** 处理数组JSON*/
        weChatDepts.forEach(d -> {
            JSONObject newJO1 = null;
            try {
                newJO1 = new JSONObject()
                        .put("id", d.getId())
                        .put("name", d.getName());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            newDeptsJA.put(newJO1);
        });
        try {
            // These keys match the ones the reader converter looks up, so a record written here
            // reads back with the same values.
            JSONObject newJO =
                    new JSONObject()
                            .put("weChatUserId", weChatAndJiraUser.getWeChatUserId())
                            .put("weChatUserName", weChatAndJiraUser.getWeChatUserName())
                            .put("weChatMobile", weChatAndJiraUser.getWeChatMobile())
                            .put("weChatEmail", weChatAndJiraUser.getWeChatEmail())
                            .put("weChatDepts", newDeptsJA)
                            .put("userType", weChatAndJiraUser.getUserType())
                            .put("isBind", weChatAndJiraUser.getIsBind())
                            .put("jiraUserKey", weChatAndJiraUser.getJiraUserKey())
                            .put("jiraUserName", weChatAndJiraUser.getJiraUserName())
                            .put("jiraUserEmail", weChatAndJiraUser.getJiraUserEmail())
                            .put("jiraAccessToken", weChatAndJiraUser.getJiraAccessToken())
                            .put("approveState", weChatAndJiraUser.getApproveState());
            return newJO;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询申请审批通过的用户信息
     *
     * @return
     * @throws JSONException
     */
    public static List<WeChatAndJiraUser> getApproveStateInfo() throws JSONException {
        // Reads the file afresh, so the result reflects the latest writes by the synchronized
        // methods.
        JSONArray ja = readJsonFile();
        List<WeChatAndJiraUser> users = new ArrayList<WeChatAndJiraUser>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // Entries without approveState are left out; a malformed entry throws to the caller.
            if (jo.has("approveState")) {
                // Read through its text, as in the converter, so "true" and true both count.
                Boolean approveFlag = Boolean.valueOf(String.valueOf(jo.get("approveState")));
                // Only entries whose flag reads as true are converted; a failed conversion adds
                // null to the list.
                if (approveFlag) {
                    WeChatAndJiraUser user = convert_JSON_FILE_JO_2_WeChatAndJiraUser(jo);
                    users.add(user);
                }
            }
        }
        return users;
    }


    /**
     * @Description 写入本地json文件
     * @param filePath
     * @param list
     */
    public static void writeLocalJson(String filePath, List<com.alibaba.fastjson.JSONObject> list) throws IOException {
        // Checked only when the JVM runs with assertions enabled; otherwise a null path reaches
        // new File.
        assert filePath != null;
        File file = new File(filePath);
        // Missing parent folders are created first; a path with no parent folder makes
        // getParentFile return null.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Any existing file is deleted and then recreated empty, so the list replaces the old
        // content instead of being appended.
        if (file.exists()){
            file.delete();
        }
        file.createNewFile();
        // 调用fastJson序列化
        Object json = com.alibaba.fastjson.JSONObject.toJSON(list);
        // 实例化OutputStreamWriter输出流并且设置输出文件的编码UTF-8
        Writer write = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        // 写入文件
        write.write(json.toString());
        // 刷新缓存区
        write.flush();
        // 关闭流
        write.close();
    }
}
