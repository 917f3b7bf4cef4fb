/*
 * Maps knowledge-base step numbers 0, 1 and 2 to three KnowledgeBaseService step handlers, created
 * once in the static block and shared by all callers.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.factory;

import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.KnowledgeBaseService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.impl.KnowledgeBaseStepOneImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.impl.KnowledgeBaseStepThreeImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.impl.KnowledgeBaseStepTwoImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class KnowledgeBaseFactory {
    private static final Map<Integer, KnowledgeBaseService> chooseServiceMap =new HashMap();

    static {
        chooseServiceMap.put(0, new KnowledgeBaseStepOneImpl());
        chooseServiceMap.put(1, new KnowledgeBaseStepTwoImpl());
        chooseServiceMap.put(2, new KnowledgeBaseStepThreeImpl());
    }

    @Autowired
    public static KnowledgeBaseService getChooseService(int num){
        // Any step outside 0 to 2 returns null, so callers must check before use.
        return chooseServiceMap.get(num);
    }

}
