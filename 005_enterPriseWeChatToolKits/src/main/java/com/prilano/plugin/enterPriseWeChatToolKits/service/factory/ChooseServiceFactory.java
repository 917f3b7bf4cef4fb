/*
 * Maps menu choice numbers 0 to 3 to WeChatServiceService handlers built once with new in the
 * static block, so every caller shares the same four instances and Spring does not inject into
 * them. getChooseService returns the handler for a number, and validChooseSize checks a number
 * against the entry count.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.factory;

import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.EnterServiceDeskServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatKnowledgeBaseServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatMessageInitServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.WeChatQuickCreateServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChooseServiceFactory {
    private static final Map<Integer, WeChatServiceService> chooseServiceMap = new HashMap();

    static {
        chooseServiceMap.put(0, new WeChatMessageInitServiceImpl());
        chooseServiceMap.put(1, new WeChatQuickCreateServiceImpl());
        chooseServiceMap.put(2, new WeChatKnowledgeBaseServiceImpl());
        chooseServiceMap.put(3, new EnterServiceDeskServiceImpl());
    }

    @Autowired
    public static WeChatServiceService getChooseService(int num) {
        // A number with no entry, such as 4 or -1, returns null.
        return chooseServiceMap.get(num);
    }


    /**
     * Compares to the entry count, 4: sizes up to 4, negatives included, return true, and 5
     * returns false.
     */
    public static boolean validChooseSize(int size){
        if(size > chooseServiceMap.size()){
            return false;
        } else {
            return true;
        }
    }

}
