package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述：jira评论的Bean实体
 */
@XmlAccessorType
@Data
@NoArgsConstructor
public class CommentBean {
	/**
	 * 评论人
	 */
    private String authorUserName;

    /**
     * 标识是哪个 issue
     */
    private Long issueId;

    /**
     * true:该评论其他人可以看到，false 反之
     */
    private  Boolean isPublic;

    /**
     * 评论内容
     */
    private  String body;

    /**
     * 临时附件ID的列表
     */
    private List<String> temporaryAttachmentIds;
}
