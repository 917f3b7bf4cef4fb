/*
 * Sends requests for the root path on to /wechat/index with a redirect.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @Description 默认首页
 */
@Controller
@RequestMapping(value = "/")
public class DefaultIndexController {
    @RequestMapping("/")
    public String toDefaultIndex(){
        return "redirect:/wechat/index";
    }
}
