/*
 * Static helpers for a Confluence plugin: they read other plugins' state through ComponentLocator,
 * read and rewrite the JSON text in a GlobalConfigBean's configValue, expand merged cells of jsoup
 * tables, and sample lists in take/skip patterns. They also load classpath resources as text or
 * base64, quote strings for a SQL IN list and build absolute space logo URLs. No method calls
 * another method of this class. getConfigValue and getTables change their argument in place and
 * return that same object.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.sal.api.component.ComponentLocator;
import com.google.common.base.Splitter;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.utils.email.EmailUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Utils {
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    private static ContentConfigService contentConfigService;

    /**
     * String.replace swaps every literal occurrence and uses no regex: "Hi ${n}, ${n}" with "${n}"
     * and "Ann" gives "Hi Ann, Ann".
     */
    public static String replaceVariable(String template, String replace, String text) {
        String replaceText = template.replace(replace, text);
        return replaceText;
    }

    /**
     * The result is true only when the accessor exists, the key names a plugin and its state is
     * ENABLED. A missing accessor is logged and a missing plugin returns false silently, so the
     * result is never null.
     */
    public static Boolean getPluginStateWhetherEnable(String pluginKey) {
        PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class);

        if (pluginAccessor != null) {
            Plugin plugin = pluginAccessor.getPlugin(pluginKey);
            if (plugin != null) {
                PluginState pluginState = plugin.getPluginState();
                return pluginState == PluginState.ENABLED;
            } else return false;
        } else {
            LOGGER.error("PluginAccessor is Null");
            return false;
        }
    }

    /**
     * This is the same lookup, but it returns the raw state. Null stands for both a missing
     * accessor and an unknown key.
     */
    public static PluginState getPluginState(String pluginKey) {
        PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class);

        if (pluginAccessor != null) {
            Plugin plugin = pluginAccessor.getPlugin(pluginKey);
            if (plugin != null) {
                return plugin.getPluginState();
            } else return null;
        } else {
            LOGGER.error("PluginAccessor is Null");
            return null;
        }
    }

    /**
     * The bean is turned into JSON through its getters, then its configValue string is parsed as a
     * separate JSON object, so that string must be valid JSON object text. A missing "enable"
     * defaults to false, and the bean itself is not changed.
     */
    public static JSONObject getConfigValueProperty(GlobalConfigBean globalConfigBean) {
        JSONObject BeanAll = new JSONObject(globalConfigBean);

        String configValue = BeanAll.get("configValue").toString();

        JSONObject jsonObject = new JSONObject(configValue);

        if (!jsonObject.has("enable")) {
            jsonObject.put("enable", false);
        }

        return jsonObject;
    }

    /**
     * 把某个字段属性赋值后重新转为对象
     *
     * @param globalConfigBean
     * @return
     */

    public static GlobalConfigBean getConfigValue(GlobalConfigBean globalConfigBean, String key, Object content) {
        // The passed bean is modified: key is put into the parsed configValue, overwriting any old
        // entry, and the result is written back as text. For example, {"enable":true} with "days"
        // and 3 ends up holding both enable and days.
        JSONObject BeanAll = new JSONObject(globalConfigBean);

        String configValue = BeanAll.get("configValue").toString();

        BeanAll.get("configValue");

        JSONObject BeanAllConfigValue = new JSONObject(configValue);

        BeanAllConfigValue.put(key, content);

        String convert = BeanAllConfigValue.toString();

        globalConfigBean.setConfigValue(convert);

        return globalConfigBean;
    }


    /**
     * 表格处理
     * 为了表格合并单元格时候 选择渲染的时候能多出样式选择 那么认为添加一个特征为spilt为true
     *
     * @param orlDocument
     * @return
     */
    public static Document getTables(Document orlDocument) {
        // Each table is changed in place using the rows under its first tbody, in four passes:
        // header colspan, td colspan, rowspan in the first column or combined with colspan, then
        // pure rowspan. Copies carry spilt="true" and no span attributes, while originals keep
        // theirs, so later passes never expand a copy twice. A span value that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        Elements tables = orlDocument.getElementsByTag("table");
        int j;
        for (Element table : tables) {
            if (table.getElementsByTag("tbody").size() > 0) {
                Elements tbody = (Elements) table.getElementsByTag("tbody");
                if (tbody != null && tbody.size() >= 1) {
                    Elements trs = ((Element) tbody.get(0)).getElementsByTag("tr");
                    if (trs != null && !trs.isEmpty()) {
                        // When the first body row has no th, the th cells of the first thead row
                        // are used; ths later also serves as the column count.
                        Elements ths = ((Element) trs.get(0)).getElementsByTag("th");
                        if (ths != null) {
                            int i;
                            int colspan; //这里处理th
                            if (ths.size() == 0) {
                                Elements thead = table.getElementsByTag("thead");
                                if (thead.size() > 0) {
                                    Elements tr = ((Element) thead.get(0)).getElementsByTag("tr");
                                    if (tr != null && tr.size() > 0) {
                                        Elements th = ((Element) tr.get(0)).getElementsByTag("th");
                                        if (th != null && th.size() > 0)
                                            ths = th;
                                    }
                                }
                            }
                            // A header with colspan n gets n - 1 th copies of its text after it,
                            // so colspan="3" on "Due" yields three "Due" cells. The iterator walks
                            // the original list, so copies are not revisited.
                            Iterator thIterator = ths.iterator();

                            thLoop:
                            while (true) {
                                Element th;
                                do {
                                    if (!thIterator.hasNext())
                                        break thLoop;
                                    th = (Element) thIterator.next();
                                } while (!th.hasAttr("colspan") || Integer.parseInt(th.attr("colspan")) <= 1);
                                colspan = Integer.parseInt(th.attr("colspan"));
                                for (i = 1; i < colspan; i++)
                                    th.after("<th spilt=\"true\">" + th.text() + "</th>"); //在这里添加新th
                            }
                        }
                        // The same expansion is applied to every row's td cells: colspan n adds n
                        // - 1 stripped clones after the cell. Once a row's cells run out, the code
                        // moves on to the next row.
                        Iterator trIterator = trs.iterator();

                        trLoop:
                        while (trIterator.hasNext()) {
                            Element element = (Element) trIterator.next(); //这里处理td
                            Elements tds = element.getElementsByTag("td");
                            Iterator tdIterator = tds.iterator();
                            while (true) {
                                while (true) {
                                    Element td;
                                    do {
                                        if (!tdIterator.hasNext())
                                            continue trLoop;
                                        td = (Element) tdIterator.next();
                                    } while (!td.hasAttr("colspan") || Integer.parseInt(td.attr("colspan")) <= 1);
                                    int colspan1 = Integer.parseInt(td.attr("colspan"));
                                    Element cTd = td.clone();
                                    if (cTd.hasAttr("colspan"))
                                        cTd.removeAttr("colspan");
                                    if (cTd.hasAttr("rowspan"))
                                        cTd.removeAttr("rowspan");
                                    cTd.attr("spilt", "true");
                                    String cloneTd = cTd.toString();
                                    for (j = 1; j < colspan1; j++)
                                        td.after(cloneTd);
                                }
                            }
                        }
                        // Each row's tds are queried again, so index j counts the clones added by
                        // the colspan pass.
                        Elements newTrs = trs; //处理colspan和rowspan同时有的td
                        for (int i = 0; i < newTrs.size(); i++) {
                            Element tr = (Element) newTrs.get(i);
                            Elements tds2 = tr.getElementsByTag("td");
                            for (j = 0; j < tds2.size(); j++) {
                                if (((Element) tds2.get(j)).hasAttr("rowspan") && Integer.parseInt(((Element) tds2.get(j)).attr("rowspan")) > 1) {
                                    int rowspan = Integer.parseInt(((Element) tds2.get(j)).attr("rowspan"));
                                    boolean colspan = ((Element) tds2.get(j)).hasAttr("colspan");
                                    Element cTd = ((Element) tds2.get(j)).clone();
                                    if (cTd.hasAttr("colspan"))
                                        cTd.removeAttr("colspan");
                                    if (cTd.hasAttr("rowspan"))
                                        cTd.removeAttr("rowspan");
                                    cTd.attr("spilt", "true");
                                    String cloneTd = cTd.toString();
                                    int colSpans;
                                    int row;
                                    int l;
                                    // A first-column cell is copied to the front of each of the
                                    // next rowspan - 1 rows. With colspan it inserts colSpans
                                    // copies and stops at the last row; without colspan it inserts
                                    // one copy only while that row has fewer td than ths.
                                    if (j == 0) {
                                        row = i + 1;
                                        if (colspan) {
                                            colSpans = Integer.parseInt(((Element) tds2.get(j)).attr("colspan"));
                                            for (l = 1; l < rowspan; l++) {
                                                if (row < trs.size()) {
                                                    Element nextTr = (Element) trs.get(row);
                                                    Elements td = nextTr.getElementsByTag("td");
                                                    for (int col = 0; col < colSpans; col++)
                                                        ((Element) td.get(0)).before(cloneTd);
                                                    row++;
                                                }
                                            }
                                        } else {
                                            row = i + 1;
                                            for (l = 1; l < rowspan; l++) {
                                                Element nextTr = (Element) trs.get(row);
                                                Elements td = nextTr.getElementsByTag("td");
                                                if (ths.size() > td.size())
                                                    ((Element) td.get(0)).before(cloneTd);
                                                row++;
                                            }
                                        }
                                    } else if (colspan) {
                                        colSpans = Integer.parseInt(((Element) tds2.get(j)).attr("colspan"));
                                        row = i + 1;
                                        for (l = 1; l < rowspan; l++) {
                                            Element nextTr = (Element) trs.get(row);
                                            Elements td = nextTr.getElementsByTag("td");
                                            for (int col = 0; col < colSpans; col++)
                                                ((Element) td.get(j - 1)).after(cloneTd);
                                            row++;
                                        }
                                    }
                                }
                            }
                        }
                        // Rows are walked top to bottom and each row's tds are reread, so copies
                        // pushed down earlier are already in place and j - 1 stays aligned. For
                        // example, row 0 [X, A rowspan=2] and row 1 [Y] make row 1 [Y, A].
                        newTrs = trs;
                        for (int i = 0; i < newTrs.size(); i++) { //处理纯rowspan的td
                            Element tr = (Element) newTrs.get(i);
                            Elements tds2 = tr.getElementsByTag("td");
                            for (j = 0; j < tds2.size(); j++) {
                                if (((Element) tds2.get(j)).hasAttr("rowspan") && Integer.parseInt(((Element) tds2.get(j)).attr("rowspan")) > 1 && !((Element) tds2.get(j)).hasAttr("colspan")) {
                                    int rowspan = Integer.parseInt(((Element) tds2.get(j)).attr("rowspan"));
                                    Element cTd = ((Element) tds2.get(j)).clone();
                                    if (cTd.hasAttr("colspan"))
                                        cTd.removeAttr("colspan");
                                    if (cTd.hasAttr("rowspan"))
                                        cTd.removeAttr("rowspan");
                                    cTd.attr("spilt", "true");
                                    String cloneTd = cTd.toString();
                                    int l;
                                    int row = i + 1;
                                    if (j > 0)
                                        for (l = 1; l < rowspan; l++) {
                                            Element nextTr = (Element) trs.get(row);
                                            Elements td = nextTr.getElementsByTag("td");
                                            ((Element) td.get(j - 1)).after(cloneTd);
                                            row++;
                                        }
                                }
                            }
                        }
                    }
                }
            }
        }
        return orlDocument;
    }

    /**
     * Pairs after the first '?' are split on '&' and '=' without URL-decoding, so "x?a=1&b=2" with
     * "b" gives "2". No '?' or an absent name gives null. A pair without '=' or a repeated key
     * makes Guava throw IllegalArgumentException.
     */
    public static String getParam(String url, String name) {
        if (url.indexOf("?") != -1) {
            String params = url.substring(url.indexOf("?") + 1, url.length());
            Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
            return split.get(name);
        } else return null;
    }

    /**
     * 最好是传进来一个排序好的 这样看起来比较有规律
     *
     * @param list
     * @param n    每取n个后跳过n个
     * @return
     */
    public static List<String> getListApartN(List<String> list, int n) {
        // i counts taken items and j skipped items; both reset when j equals n. With n = 2,
        // [a,b,c,d,e,f] gives [a,b,e,f], and n ≤ 0 takes nothing.
        int i = 0;
        int j = 0;
        List<String> apartList = new ArrayList<>();
        // 设置 i j 为了不停的轮询
        for (String s : list) {
            if (i < n) {
                apartList.add(s);
                i++;
            } else j++;
            if (j != 0) {
                if ((double) n / j == 1) {
                    i = 0;
                    j = 0;
                }
            }
        }
        return apartList;
    }

    /**
     * @param list  传入的标签
     * @param N     每轮取完后跳过的个数
     * @param takeN 每轮取的个数
     * @return
     */
    public static List<String> getListApartN(List<String> list, int N, int takeN) {
        // takeN items are kept, then N are skipped, and the counters reset once both are reached.
        // takeN = 2 and N = 1 on [a,b,c,d,e] give [a,b,d,e]; N = 0 keeps all, and takeN = 0 keeps
        // none.
        int i = 0;
        int j = 0;
        List<String> apartList = new ArrayList<>();
        for (String s : list) {
            if (i < takeN) {
                apartList.add(s);
                i++;
            } else j++;
            if (i == takeN && j == N) {
                i = 0;
                j = 0;
            }
        }
        return apartList;
    }

    /**
     * 取一个后跳过N个，循环往复
     *
     * @param list 传入的list
     * @param N    每取一个后跳过的个数
     * @return
     */
    public static List<String> getListOneApartN(List<String> list, int N) {
        // Starting i at N always takes the first element. N = 2 on [a..g] gives [a,d,g], and a
        // negative N keeps only the first element.
        int i = N;
        List<String> apartList = new ArrayList<>();
        for (String s : list) {
            if (i == N) {
                apartList.add(s);
                i = 0;
            } else i++;
        }
        return apartList;
    }

    /**
     * The bundled JPEG is returned as a data URI. On any exception the error is logged and a fixed
     * remote URL is returned instead of a data URI.
     */
    public static String readImage() {
        try {
            InputStream in = ClassLoaderUtils.getResourceAsStream("images/timg3.jpg", Utils.class);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] cache = new byte[1024];
            int nRead = 0;
            while ((nRead = in.read(cache)) != -1) {
                out.write(cache, 0, nRead);
                out.flush();
            }
            out.close();
            in.close();
            byte[] mBytes = out.toByteArray();
            return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(mBytes);
        } catch (Exception e) {
            LOGGER.error("读取文件并转成base64异常！！！！");
            return "https://img1.duote.com/duoteimg/techImg/201104/duote_10_12-18-30.jpg";
        }
    }

    /**
     * This returns bare base64 with no data-URI prefix, but its failure fallback is still the same
     * URL.
     */
    public static String readImageJustCode() {
        try {
            InputStream in = ClassLoaderUtils.getResourceAsStream("images/timg3.jpg", Utils.class);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] cache = new byte[1024];
            int nRead = 0;
            while ((nRead = in.read(cache)) != -1) {
                out.write(cache, 0, nRead);
                out.flush();
            }
            out.close();
            in.close();
            byte[] mBytes = out.toByteArray();
            return org.apache.commons.codec.binary.Base64.encodeBase64String(mBytes);
        } catch (Exception e) {
            LOGGER.error("读取文件并转成base64异常！！！！");
            return "https://img1.duote.com/duoteimg/techImg/201104/duote_10_12-18-30.jpg";
        }
    }


    /**
     * The datetime attribute of the first time element in or at element is preferred; otherwise
     * the element's whole text is returned.
     */
    public static String textCheck(Element element) {
        Elements times = element.getElementsByTag("time");
        if (times.size() > 0) return times.get(0).attr("datetime");
        else return element.text();
    }

    /**
     * The JVM's default time zone sets the 0–23 result.
     */
    public static Long getHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return (long) calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Lines are joined without line breaks. An IOException is printed rather than thrown, and the
     * text read so far, possibly empty, is returned.
     */
    public static String getJsonString() throws IOException {
        BufferedReader reader = null;
        String lastStr = "";
        try {
            InputStream in = ClassLoaderUtils.getResourceAsStream("Json/slackTemplate.json", Utils.class);
            InputStreamReader inputStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                lastStr += tempString;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return lastStr;
    }

    /**
     * 把list变成可以in的sql语句的字符串
     *
     * @param strings
     * @return
     */
    public static String listToInStr(List<String> strings) {
        StringBuilder sub = new StringBuilder();
        // 单引号转义为两个单引号，防止sql注入
        strings.forEach(s -> sub.append("'").append(String.valueOf(s).replace("'", "''")).append("',"));
        return sub.length() > 0 ? sub.substring(0, sub.length() - 1) : sub.toString();
    }

    /**
     * The path is resolved from the classpath root through EmailUtil's class loader and read as
     * UTF-8. A missing resource fails with NullPointerException.
     */
    public static String getResourceContent(String resourcePath) throws IOException {
        ClassLoader classLoader = EmailUtil.class.getClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream(resourcePath);
        return IOUtils.toString(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8.toString());
    }

    /**
     * Personal spaces use the creator's profile picture. Other paths are cut to start at
     * "/download" or "/images" when that segment follows a prefix, since baseUrl is prepended:
     * "/wiki/download/a.png" becomes "/download/a.png".
     */
    public static String getSpaceLogo(Space space) {
        SystemInformationService systemInformationService = ComponentLocator.getComponent(SystemInformationService.class);
        ConfluenceInfo confluenceInfo = systemInformationService.getConfluenceInfo();
        String baseUrl = confluenceInfo.getBaseUrl();
        SpaceManager spaceManager = ComponentLocator.getComponent(SpaceManager.class);
        SpaceLogo logo = spaceManager.getLogoForSpace(space.getKey());
        String downloadPath = logo.getDownloadPath();
        if (space.isPersonal()) {
            ConfluenceUser user = space.getCreator();
            ConfluenceUserBean confluenceUserBean = new ConfluenceUserBean(user);
            downloadPath = confluenceUserBean.getProfilePicture().getPath();
        } else if (downloadPath.indexOf("/download/") > 0) {
            downloadPath = downloadPath.substring(downloadPath.indexOf("/download"));
        } else if (downloadPath.indexOf("/images/") > 0) {
            downloadPath = downloadPath.substring(downloadPath.indexOf("/images"));
        }
        return baseUrl + downloadPath;
    }
}
