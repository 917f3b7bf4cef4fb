/*
 * Sends hand-built multipart bodies to the attachment endpoints and checks downloads, issue
 * history, watchers, avatars, images and the user's language. Issues come from
 * JiraCustomerControllerTest.createRequest. Because the attachment id is not returned, the
 * download test probes a small id range.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import static com.prilano.plugin.enterPriseWeChatToolKits.StandinApp.get;
import static com.prilano.plugin.enterPriseWeChatToolKits.controller.JiraCustomerControllerTest.createRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.prilano.plugin.enterPriseWeChatToolKits.StandinApp;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attachments through Tomcat's multipart parts, downloads, images, avatars, issue history, watchers and the
 * user's language.
 */
public class JiraAttachmentControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandinApp.start();
    }

    private static String upload(String path, String fileName, String content) throws Exception {
        // Parts are separated by "--" plus the boundary, with CRLF line ends, and the body closes
        // with the boundary followed by "--". The serviceDeskId field comes before the file part.
        String boundary = "----test";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"serviceDeskId\"\r\n\r\n1\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content
                + "\r\n--" + boundary + "--\r\n";
        return StandinApp.post(path, "multipart/form-data; boundary=" + boundary, body);
    }

    @Test
    public void attachmentIsUploadedAndDownloaded() throws Exception {
        String id = createRequest("lisi", "With attachment");
        assertEquals("{\"status\":\"201\"}", upload("/attachment/uploadAttachment?issueId=" + id, "note.txt", "hello attachment"));
        assertTrue(upload("/attachment/uploadFile", "temp.txt", "x").contains("\"fileName\":\"temp.txt\""));
        String downloaded = null;
        // Tries ids 30001 to 30009 until a download returns the uploaded text, and stops early on
        // a match.
        for (int attachment = 30001; attachment < 30010 && !"hello attachment".equals(downloaded); attachment++) {
            downloaded = get("/attachmentExceptImage/download/" + attachment + "/note.txt");
        }
        assertEquals("hello attachment", downloaded);
        // Uploading to issueId 1 answers status "500".
        assertEquals("500", JSON.parseObject(upload("/attachment/uploadAttachment?issueId=1", "note.txt", "x")).getString("status"));
    }

    @Test
    public void failedUploadLeavesNoFileInTheWebRoot() throws Exception {
        String fileName = "kept" + System.nanoTime() + ".txt";
        assertEquals("500", JSON.parseObject(upload("/attachment/uploadAttachment?issueId=1", fileName, "x")).getString("status"));
        // The nanoTime suffix makes the name unique, so an existing file could only come from this
        // failed upload.
        assertFalse(new File("target/weChatToolKits/upload/" + fileName).exists());
    }

    @Test
    public void issueDataWatchersAvatarsAndLanguage() throws Exception {
        String id = createRequest("lisi", "Watch me");
        get("/jiraCustomer/updateRequestStatus?userName=lisi&issueId=" + id + "&transitionId=11");
        assertTrue(get("/issue/issueChangeStatusHistory?userName=lisi&issueId=" + id).contains("\"toString\":\"Resolved\""));
        assertEquals("204", JSON.parseObject(get("/watchers/subscribe?userName=admin&issueId=" + id)).getString("status"));
        // An unknown user answers "500", and an empty userName answers "400".
        assertEquals("500", JSON.parseObject(get("/watchers/subscribe?userName=nobody&issueId=" + id)).getString("status"));
        assertEquals("204", JSON.parseObject(get("/watchers/unSubscribe?userName=admin&issueId=" + id)).getString("status"));
        assertEquals("400", JSON.parseObject(get("/watchers/unSubscribe?userName=&issueId=" + id)).getString("status"));
        assertTrue(get("/jiraAvatars/setCustomUserAvatar?userName=admin&avatarId=10501").contains("avatarId=10501"));
        // Only the status of the image response is checked, not its body.
        assertEquals(200, StandinApp.call("GET", "/image/getImage?type=4&avatarId=10501&userId=admin", null, null).status);
        assertEquals("en", JSON.parseObject(get("/i18nInternationalization/getI18nInternationalization?weChatUserId=" + CryptoUtil.encodeSrc("zhangsan")))
                .getJSONObject("values").getString("language"));
    }
}
