/*
 * After Spring builds this component, it starts a repeating job that calls UserInfo.setUserInfo on
 * a two-thread pool.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WeChatUserStart {

    private static final Logger logger = Logger.getLogger(WeChatUserStart.class);

    @Autowired
    UserInfo userInfo;

    @PostConstruct
    public void getUserInfo() {
        try {
            logger.info("start --------------> getUserInfo");
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("WeChatUser-pool-%d").build();
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2, namedThreadFactory);
            // The first run starts after 1000 ms. 12 * 60 * 60 * 1000 = 43,200,000 ms, so the job
            // repeats every twelve hours, counted from the end of each run. An exception thrown by
            // a run stops all later runs.
            scheduledThreadPoolExecutor.scheduleWithFixedDelay(userInfo::setUserInfo, 1000, 12 * 60 * 60 * 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // This only catches errors from setting up the schedule, not from the runs themselves.
            logger.info("error --------------> getUserInfo");
        }
    }
}
