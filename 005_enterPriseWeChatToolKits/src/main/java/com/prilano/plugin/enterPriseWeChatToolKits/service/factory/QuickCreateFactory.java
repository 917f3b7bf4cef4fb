/*
 * Maps quick-create step numbers 0 to 5 to six QuickCreateService step handlers, created once in
 * the static block and shared by every caller; getChooseService looks up the handler for the
 * current step.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.factory;

import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepFiveImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepFourImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepOneImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepSixImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepThreeImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.impl.QuickCreateStepTwoImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class QuickCreateFactory {
    /**
     * Keys are zero-based, so the first step is 0 and the sixth is 5; the map is filled only in
     * the static block.
     */
    private static final Map<Integer, QuickCreateService> chooseServiceMap =new HashMap();

    static {
        chooseServiceMap.put(0, new QuickCreateStepOneImpl());
        chooseServiceMap.put(1, new QuickCreateStepTwoImpl());
        chooseServiceMap.put(2, new QuickCreateStepThreeImpl());
        chooseServiceMap.put(3, new QuickCreateStepFourImpl());
        chooseServiceMap.put(4, new QuickCreateStepFiveImpl());
        chooseServiceMap.put(5, new QuickCreateStepSixImpl());
    }

    @Autowired
    public static QuickCreateService getChooseService(int num){
        // A number outside 0 to 5, for example 6, returns null.
        return chooseServiceMap.get(num);
    }

}
