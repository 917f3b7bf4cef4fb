/*
 * Receives files uploaded by a client and forwards them to Jira. /uploadFile packs the files of
 * one multipart request into a single body for a service desk's temporary-attachment endpoint.
 * /uploadAttachment sends each file part to an issue's attachments endpoint in a request of its
 * own. Both methods first save each file into an upload folder under the servlet container's temp
 * directory, build a multipart body from those copies, buffer it into a byte array, and pass the
 * stream and its length to AtlassianOAuthClient with the configured access token. Saved copies are
 * deleted once the upload call returns, and any exception inside the handlers becomes a JSON error
 * string.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.oauth.AtlassianOAuthClient;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ErrorCodeEnumCN;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.I18nUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.catalina.core.ApplicationPart;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 该类主要用于处理JIRA 工单附件相关的操作
 */



@Controller
@RequestMapping("/attachment")
public class JiraAttachmentController {

	private static final Logger logger = Logger.getLogger(JiraAttachmentController.class);

	@Value("${sCorpID}")
	private String sCorpID;

	@Value("${secret}")
	private String secret;

	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	/**
	 * The consumer key and private key are passed to every AtlassianOAuthClient created below, and
	 * jiraBaseUrl prefixes each Jira REST path built here.
	 */
	@Value("${consumerKey}")
	private String consumerKey;

	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;

	/**
	 * The same configured token is sent with every upload, whichever client user made the request.
	 */
	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;

	/*服务台文件上传,使用服务台的临时附件接口*/
	@RequestMapping(value = "/uploadFile", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String handleFormsUpload(HttpServletRequest request) throws JSONException {

		try {
			// Only letters, digits, underscore and hyphen pass, because the id is later placed
			// into the URL path without encoding; a missing or bad id ends in the catch and its
			// 500 JSON.
			if (request.getParameter("serviceDeskId") == null || !request.getParameter("serviceDeskId").matches("[A-Za-z0-9_-]+")) {
				throw new IllegalArgumentException("serviceDeskId");
			}
			// This cast needs a multipart request; any other request throws ClassCastException,
			// which the catch turns into the 500 JSON.
			List<MultipartFile> files = ((MultipartHttpServletRequest) request).getFiles("file");
			MultipartFile fileInfo = null;
			// The servlet container stores its temp directory as a File under this attribute, so
			// the cast holds.
			String path = ((File) request.getServletContext().getAttribute(ServletContext.TEMPDIR)).getAbsolutePath();
			//创建文件上传目录
			File temp = new File(path + "/upload");
			//如果目录不存在 则创建新目录
			if (!temp.exists()) {
				temp.mkdir();
			}

			HttpEntity entity;

			// An explicit boundary keeps the part delimiter the same on every build instead of
			// having one generated.
			MultipartEntityBuilder builder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.setCharset(Charset.forName("UTF-8"))
					.seContentType(ContentType.MULTIPART_FORM_DATA)
					.setBoundary("-----------------------------264141203718551");
			// Collects the saved copies so they can be removed only after the whole body has been
			// sent.
			List<String> deleteFileList = new ArrayList<>();
			for (int i = 0; i < files.size(); i++) {
				fileInfo = files.get(i);
				String fileName = fileInfo.getOriginalFilename();
				//只保留文件名，去掉客户端提交的路径部分
				if (fileName != null) {
					// Keeps only the part after the last slash or backslash, e.g. "C:\docs\a.png":
					// max(7, -1) + 1 = 8, giving "a.png"; with no separator, -1 + 1 = 0 keeps the
					// whole name.
					fileName = fileName.substring(Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/")) + 1);
				}
				// Empty files are neither saved nor sent; if every file is empty, a body with no
				// parts is still posted.
				if (!fileInfo.isEmpty()) {
					byte[] bytes = fileInfo.getBytes();
					File dataFile = new File(path + "/upload/" + fileName);
					//保存到服务器本地临时文件
					FileOutputStream fos = new FileOutputStream(dataFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bos.write(bytes);
					bos.close();
					fos.close();
					File file = new File(path + "/upload/" + fileName);
					//记录临时文件路径，上传后删除
					deleteFileList.add(path + "/upload/" + fileName);
					// The type is picked by a case-sensitive substring test on the name:
					// "photo.jpg" gives image/jpeg, while "photo.PNG" matches no branch and falls
					// through to the generic type below.
					if (file.getName().contains(".jpeg") || file.getName().contains(".jpg") || file.getName().contains(".JPG")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/jpeg"),
								file.getName()
						);
					} else if (file.getName().contains(".png")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/png"),
								file.getName()
						);
					} else if (file.getName().contains(".gif")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/gif"),
								file.getName()
						);
					} else {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("multipart/form-data", "UTF-8"),
								file.getName()
						);
					}

				}
			}
			entity = builder.build();
			// The length is taken from the built entity before buffering, and it is passed beside
			// the byte stream because a ByteArrayInputStream does not carry its own size.
			String contentLength = String.valueOf(entity.getContentLength());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			byte[] newBytes = out.toByteArray();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(newBytes);
			// serviceDeskId was validated at the top, which is why it can be concatenated raw
			// here.
			String url = jiraBaseUrl + "/rest/servicedeskapi/servicedesk/" + request.getParameter("serviceDeskId") + "/attachTemporaryFile";

			AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey, jiraBaseUrl,null);

			// Jira's response text is returned to the caller unchanged as this endpoint's result.
			String responseData = jiraoAuthClient.doUploadToJson(url, jiraAdminAccessToken, inputStream, contentLength);

			//删除临时文件
			if (deleteFileList.size() > 0) {
				// This runs only on the success path; if an exception occurs earlier, the catch
				// returns without deleting, and copies already written stay in the upload folder.
				for(String tempPath:deleteFileList){
					//获取上传文件路径
					File tempFile=new File(tempPath);
					if (tempFile.exists() && tempFile.isFile()) {
						tempFile.delete();
					}
				}
			}

			return responseData;

		} catch (Exception e) {
			logger.error("attachment --\u003e uploadFile  ==\u003e " + I18nUtil.getMessage("com.prilano.plugin.weChatWork.attachment.uploadFile.tip-1") + ":", e);
			// The client receives only a fixed status and message, while the stack trace goes to
			// the log.
			return new JSONObject().put("status", "500").put("msg", ErrorCodeEnumCN.FileUploadError.getValue()).toString();
		}
	}
	 /*end 服务台文件上传*/

	//Jira卡上附件上传
	@RequestMapping("/uploadAttachment")
	@ResponseBody
	public String upload(HttpServletRequest req, String issueId) throws JSONException{
		logger.info(String.format("issueId = %s ", issueId));

		try
		{
			// Must be set before getParts reads the body, because a request encoding set after the
			// body has been parsed has no effect.
			req.setCharacterEncoding("UTF-8");
			// issueId comes from the request parameter of the same name and goes raw into the URL
			// path, so the same character check as serviceDeskId applies.
			if (issueId == null || !issueId.matches("[A-Za-z0-9_-]+")) {
				throw new IllegalArgumentException("issueId");
			}
			String url=jiraBaseUrl+"/rest/api/2/issue/"+issueId+"/attachments";
			// Stays "500" unless at least one file part is uploaded, so a request with only form
			// fields reports 500.
			String result="500";
			// A slash is appended and then stripped, so the net value is the bare temp path, e.g.
			// "/tmp/x/" becomes "/tmp/x".
			String path = ((File) req.getServletContext().getAttribute(ServletContext.TEMPDIR)).getAbsolutePath() + "/";

			if(null!=path && path.length()>0){
				path = path.substring(0, path.length()-1);
			}

			Collection<Part> parts=req.getParts();
			Iterator<Part> iter=parts.iterator();
			while(iter.hasNext()){
				Part p=iter.next();

				// Form fields have no content type, so only file parts enter this branch.
				if(null!=p.getContentType()){
					// ApplicationPart is the servlet container's Part implementation; the cast
					// gives access to getSubmittedFileName.
					ApplicationPart ap=(ApplicationPart)p;
					String fname1=ap.getSubmittedFileName();
					// Same path stripping as in handleFormsUpload: "dir/a.gif" gives index 3 + 1 =
					// 4 and the name "a.gif".
					int path_idx=Math.max(fname1.lastIndexOf("\\"), fname1.lastIndexOf("/"))+1;

					String fname2=fname1.substring(path_idx,fname1.length());
					//创建文件上传目录
					File temp = new File(path + "/upload");
					//如果目录不存在 则创建新目录
					if (!temp.exists()) {
						temp.mkdir();
					}
					p.write(path + "/upload/" + fname2);
					File file = new File(path + "/upload/" + fname2);
					logger.warn("file has been saved to interface server, path：" + path + "/upload/" + fname2);
					HttpEntity entity;

					// A fresh builder is made per part, so each file goes to Jira in its own
					// request rather than in one combined body.
					MultipartEntityBuilder builder = MultipartEntityBuilder.create()
							.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
							.setCharset(Charset.forName("UTF-8"))
							.seContentType(ContentType.MULTIPART_FORM_DATA)
							.setBoundary("-----------------------------264141203718551");

					if (file.getName().contains(".jpeg") || file.getName().contains(".jpg") || file.getName().contains(".JPG")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/jpeg"),
								file.getName()
						);
					}else if (file.getName().contains(".png")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/png"),
								file.getName()
						);
					}else if (file.getName().contains(".gif")) {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("image/gif"),
								file.getName()
						);
					}
					else {
						builder.addBinaryBody(
								"file",
								file,
								ContentType.create("multipart/form-data", "UTF-8"),
								file.getName()
						);
					}
					entity = builder.build();
					String contentLength = String.valueOf(entity.getContentLength());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					entity.writeTo(out);
					byte[] bytes= out.toByteArray();
					ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

					AtlassianOAuthClient jiraoAuthClient = new AtlassianOAuthClient(consumerKey,consumerPrivateKey, jiraBaseUrl,null);
					// The reply is only logged; the endpoint reports its own status instead of
					// Jira's body.
					String s = jiraoAuthClient.doUpload(url, jiraAdminAccessToken,inputStream, contentLength);
					logger.warn(" attachment --\u003e uploadAttachment " + file.getName()+ " has been uploaded successfully, result: "+ s);
					result="201";
					//文件上传成功删除文件
					if (file.exists() && file.isFile()) {
						// A copy is deleted only after its own upload succeeded; when an upload
						// throws, that file and the remaining parts are left as they are.
						file.delete();
					}
				}
			}
			return new JSONObject().put("status",result).toString();
		} catch(Exception e) {
			logger.error(" attachment --> uploadAttachment ==> ",e);
			// The OAuth client's failure text is checked for "token_rejected" so that a refused
			// access token maps to status 400 instead of 500.
			if(e.toString().contains("token_rejected")){
				return new JSONObject().put("errorMsg","accessToken invalid").put("status","400").toString();
			}
			logger.error("error attachment --> uploadAttachment ==> Server Error");
			return new JSONObject().put("errorMsg","Server Error").put("status","500").toString();
		}
	}

}
