/*
 * Reads the plug-in's packaged pom.xml to find its version, strips the dots and caches the result
 * in a static field; the page actions append this value to their web resource keys.
 */
package com.prilano.plugin.DueDateReminder.view;

import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.osgi.factory.OsgiPluginXmlDescriptorParser;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取pom.xml解析插件版本信息
 */
public class PomParse {
    private static final Logger log = LoggerFactory.getLogger(PomParse.class);
    /**
     * null means not yet resolved; an empty string means the pom was read but no version element
     * was found.
     */
    private static String versionStr = null;

    /**
     * 解析并获取插件版本信息字符串。
     * 
     * @return 去掉点号的版本号，解析失败时可能为 null
     */
    public static String parsePluginVersionNum() {
        log.debug(">>>>>>>>>>>>>> parsePluginVersionNum");
        // A failed read leaves versionStr null, so this call returns null and the next call tries
        // again.
        if (versionStr == null) {        
            String versionNum = "";
            // Maven packs the pom at this META-INF path inside the built jar, under the group and
            // artifact ids.
            InputStream in = PomParse.class.getResourceAsStream("/META-INF/maven/com.prilano.plugin/DueDateReminder/pom.xml");
            
            if (in != null) {
                try {
                    // The plug-in descriptor parser serves as a plain XML reader here; the first
                    // returned element named version supplies the text.
                    OsgiPluginXmlDescriptorParser parser = new OsgiPluginXmlDescriptorParser(in, new HashSet<>());
                    List<Element> elements = parser.parseChildModulesFromSource();
                    for (int i = 0; i < elements.size(); i++) {
                        Element e = elements.get(i);                   
                        if ("version".equals(e.getName())) {
                            versionNum = e.getText();
                            break;
                        }
                    }
                    
                    if (!versionNum.equals("")) {
                        // Dots are dropped, e.g. "1.2.3" becomes "123".
                        versionStr = versionNum.replace(".", "");
                    } else {
                        versionStr = "";
                    }                       
                } catch (Exception e) {
                    log.error("parsePluginVersionNum error: ", e);
                }
            } else {
                log.error("parsePluginVersionNum error: inputStream is null!!!");
            }
            log.debug(">>>>>>>>>>>>>> versionStr: " + versionStr);
            return versionStr;
        } else {
            log.debug(">>>>>>>>>>>>>> versionStr: " + versionStr);
            return versionStr;
        }
        
    }

   
}
