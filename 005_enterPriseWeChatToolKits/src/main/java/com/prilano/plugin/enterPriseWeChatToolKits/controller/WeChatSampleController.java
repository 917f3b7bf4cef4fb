/*
 * Spring MVC controller under /sample that renders the login or main page view with a version
 * value, and echoes posted request parameters back as JSON. The GET index takes the version from
 * PomParse.parseVer, while the two getSample routes put a random number in the model under the
 * same "version" key. The webhook prints every parameter value and serializes the whole parameter
 * map with Jackson, returning an empty string if serialization fails.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.PomParse;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * sample
 */
@Controller
@RequestMapping("/sample")
public class WeChatSampleController {
    private static final Logger logger = Logger.getLogger(WeChatSampleController.class);

    @RequestMapping("/getSample")
    public String getCode(Model modal) {
        PomParse.parseVer();
        // nextDouble is in [0,1), so the value is in [0,10); a draw of 0.25 gives the string
        // "2.5".
        Double randomValue = new Random().nextDouble()*10;
        modal.addAttribute("version",randomValue.toString());
        return "login";
    }
    @RequestMapping("/getSample1")
    public String getCode1(Model modal) {
        PomParse.parseVer();
        Double randomValue = new Random().nextDouble()*10;
        modal.addAttribute("version",randomValue.toString());
        return "mainPage";
    }

    /**
     * With no path of its own, this handles GET on /sample itself.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView index() {
        String version = PomParse.parseVer();
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.addObject("version", version);
        modelAndView.setViewName("login");
        return modelAndView;
    }

    @RequestMapping(value = "/webhook",produces = "application/json;charset=UTF-8", method = RequestMethod.POST)
    @ResponseBody
    public String getHook(HttpServletRequest request){
        ObjectMapper mapper = new ObjectMapper();
        String resultString = "";
        try {
            Map<String, String[]> map = request.getParameterMap();
            for (Map.Entry<String,String[]> entry : map.entrySet()) {
                String[] values = entry.getValue();
                for (String s : values) {
                    System.out.println(s);
                }
            }
            // The map is String to String[], so each parameter becomes a JSON array, e.g. a=1&a=2
            // serializes as {"a":["1","2"]}.
            resultString = mapper.writeValueAsString(request.getParameterMap());
        } catch (IOException e) {
            // On failure the error is logged with a localized message and the empty initial result
            // is returned.
            logger.error(I18nUtil.getMessage("com.prilano.plugin.weChatWork.errMsg.systemError") + " ==> ", e);
        }
        return resultString;

    }
}
