/*
 * Maps two /page URLs to view names. getProjectList also puts its weChatUserId request parameter
 * into the model so that view can use it.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/page")
public class PageController {

    private static final Logger logger = Logger.getLogger(PageController.class);

    @RequestMapping(value = "/getAccessToken")
    public String getAccessToken() {
        return "getAccessToken";
    }


    @RequestMapping(value = "/getProjectList")
    public String getProjectList(@RequestParam  String weChatUserId,ModelMap modal)
    {
        logger.info(String.format("weChatUserId = %s  ", weChatUserId));

        modal.addAttribute("weChatUserId", weChatUserId);

        return "getProjectList";
    }


}
