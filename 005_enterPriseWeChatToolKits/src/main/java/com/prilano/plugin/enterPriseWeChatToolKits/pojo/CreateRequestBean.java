/*
 * Holds the inputs for creating a request in an external workflow system: process id, request id,
 * applicant user name, form values keyed by "field" plus the field id, and attachment download
 * URLs keyed by file name. Hand-written accessors move these values in and out.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class CreateRequestBean {
	/**
	 * 流程ID
	 */
	private Integer portalId;
	/**
	 * 请求ID
	 */
	private Integer requestId;
	/**
	 * 申请人对应weaver系统u用户名
	 */
	private String userName;
	/**
	 * Key:"field"+表单字段的id  value:表单字段的值
	 */
	private Map<String,String> fieldValues;

	/**
	 * 传过来附件对应的url
	 * key:附件名   value为附件对应的下载链接
	 */
	private Map<String,String> fileData;

	@Override
	public String toString() {
		// Brace-wrapped but not JSON: values are unquoted and null fields print as null.
		return "{"+
				" portalId:"+portalId+
				", requestId:"+requestId+
				",  userName:"+userName+
				", fieldValues:"+fieldValues+
				", fileData:"+fileData+
				'}';
	}

	public void setPortalId(Integer portalId){
		this.portalId = portalId;
	}
	public void setRequestId(Integer requestId){
		this.requestId = requestId;
	}
	public void setUserName(String userName){
		this.userName = userName;
	}
	/**
	 * Stores the caller's map itself, so later changes to it show through the getter.
	 */
	public void setFieldValues(Map<String,String> fieldValues){
		this.fieldValues = fieldValues;
	}
	public void setFileData(Map<String,String> fileData){
		this.fileData = fileData;
	}
	public Integer getPortalId(){
		return this.portalId;
	}
	public Integer getRequestId(){
		return this.requestId;
	}
	public String getUserName(){
		return this.userName;
	}
	public Map<String,String> getFieldValues(){
		return this.fieldValues;
	}
	public Map<String,String> getFileData(){
		return this.fileData;
	}
}
