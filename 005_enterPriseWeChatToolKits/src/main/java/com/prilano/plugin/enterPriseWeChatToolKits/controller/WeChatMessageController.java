/*
 * Handles the enterprise WeChat app callback URL and a push endpoint for user notifications. GET
 * /receivedMessage answers the URL verification handshake by decrypting echostr with a
 * WXBizMsgCrypt built from the configured token, AES key and corp id. POST /receivedMessage
 * decrypts an incoming message, looks up the sender's bound Jira user, and drives a per-user menu
 * state machine. Its step, prompting, quick-create and home-page values are read and written
 * through WeChatUserDataServiceImpl's user cache. The reply text is wrapped as XML, encrypted with
 * the request's timestamp and nonce, and returned. sendMessage pushes a card or link message to a
 * user through WechatMessageUtil.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.alibaba.fastjson.JSONObject;
import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatMessageUserDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatServiceService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.ChooseServiceFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.KnowledgeBaseFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.QuickCreateFactory;
import com.prilano.plugin.enterPriseWeChatToolKits.service.factory.WeChatStepManage;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.InterfaceDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.KnowledgeBaseService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.quickcreate.QuickCreateService;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.ConstantsUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.CryptoUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.DsdHelper;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.UserLockUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WebUtils;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.WechatMessageUtil;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.aes.AesException;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.aes.WXBizMsgCrypt;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.cache.CacheManagerImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.utils.cache.ICacheManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 企业微信， serverUrl 接收指定消息
 */
@Controller
@RequestMapping("/wechatmessage")
public class WeChatMessageController {
	/**
	 * 企业微信 应用开发 后台获取令牌
	 */
	@Value("${Token}")
	private String sToken;
	/**
	 * 企业微信 CorpID是企业号的标识
	 */
	@Value("${sCorpID}")
	String sCorpID;
	/**
	 * 企业微信 EncodingAESKey，用于消息体的加密，是AES密钥的Base64编码
	 */
	@Value("${EncodingAESKey}")
	String sEncodingAESKey;

	@Value("${jiraBaseUrl}")
	private String jiraBaseUrl;

	@Value("${consumerKey}")
	private String consumerKey;
	@Value("${consumerPrivateKey}")
	private String consumerPrivateKey;
	@Value("${jiraAdminAccessToken}")
	private String jiraAdminAccessToken;
	@Value("${pluginBaseUrl}")
	private String pluginBaseUrl;
	private final static Logger logger = Logger.getLogger(WeChatMessageController.class);

	@Value("${scheme}")
	private String scheme;

	ICacheManager cacheManager = new CacheManagerImpl();

	/**
	 * Passed into each step handler's showMessage call in the menu flow.
	 */
	@Autowired
	InterfaceDataServiceImpl interfaceDataService;
	@Autowired
	WeChatAndJiraUserService weChatAndJiraUserService;

	private String homeTitle = "\n\n1. 创建请求\n\n" +
			"2. 搜索知识库\n\n" +
			"3. 进入服务台\n\n" +
			"请输入你要选择操作的对应序号！";

	/**
	 * 向企业微信用户推送消息  控制层
	 *
	 * @param map 消息参数
	 * @return 状态json
	 */
	@RequestMapping(value = "/sendMessage", method = RequestMethod.POST)
	@ResponseBody
	public String sendMessage(@RequestBody Map<String, Object> map, HttpServletRequest request) throws AesException {

		request.getContextPath();
		//appUserId -- > userId
		String appUserId = map.get("appUserId").toString();
		//正文
		String bodyInfo = map.get("bodyInfo").toString();

		//标题
		String titleInfo = map.get("titleInfo").toString();
		// Each key is read with toString(), so a missing appUserId, bodyInfo, titleInfo, cardText,
		// country or language throws before anything is sent. urlLink is required only when
		// cardText isn't "1".
		String cardText = map.get("cardText").toString();
		String country = map.get("country").toString();
		String language = map.get("language").toString();
		// The locale is used only on the link-message path.
		Locale locale = new Locale(language, country);
		// When cardText is "1", the approval message is sent; urlLink and the locale are not used.
		if ("1".equals(cardText)) {
			WechatMessageUtil.sendApproveMsg(appUserId, bodyInfo, titleInfo);
		} else {

			// linkInfo 进入连接类型
			String link = map.get("urlLink").toString();
			WechatMessageUtil.sendMsgWeChatUser(appUserId, bodyInfo, titleInfo, link, locale);
		}
		// The reply reports status 200 once the method reaches this point; the send results are
		// not inspected here.
		Map<String, Object> map1 = new HashMap<>();
		map1.put("status", 200);
		return JSONObject.toJSONString(map1);
	}

	/**
	 * Verification handshake: the signature, timestamp, nonce and echostr from the query string
	 * are checked and echostr is decrypted.
	 */
	@RequestMapping(value = "/receivedMessage", method = RequestMethod.GET)
	@ResponseBody
	public String setReceivedMessage(HttpServletRequest request) throws AesException {
		//参数初始化
		WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, sCorpID);
		//微信加密签名，msg_signature结合了企业填写的token、请求中的timestamp、nonce参数、加密的消息体
		String sVerifyMsgSig = request.getParameter("msg_signature");
		//时间戳
		String sVerifyTimeStamp = request.getParameter("timestamp");
		//随机数
		String sVerifyNonce = request.getParameter("nonce");
		//随机字符串
		String sVerifyEchoStr = request.getParameter("echostr");
		// Stays empty if verification throws, so a failed check returns an empty body.
		String sEchoStr = ""; //需要返回的明文
		try {
			sEchoStr = wxcpt.VerifyURL(sVerifyMsgSig, sVerifyTimeStamp, sVerifyNonce, sVerifyEchoStr);
			// 验证URL成功，将sEchoStr返回给企业号
		} catch (Exception e) {
			//验证URL失败，错误原因请查看异常
			e.printStackTrace();
		}
		return sEchoStr;
	}

	/**
	 * 接收企业微信回调消息并回复  控制层
	 *
	 * @param request request
	 * @return 加密后的回复消息
	 */
	@RequestMapping(value = "/receivedMessage", method = RequestMethod.POST)
	@ResponseBody
	public String receivedMessage(HttpServletRequest request) {
		// 接收请求 ，从request中取出相关参数

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean isBackHome = false;
		String sReqMsgSig = request.getParameter("msg_signature");
		String sReqTimeStamp = request.getParameter("timestamp");
		String sReqNonce = request.getParameter("nonce");
		// The base URL for service desk links in replies, built from the request and the
		// configured scheme.
		String localPath = DsdHelper.localPathUrl(request, scheme);

		// The encrypted XML body, read once from the request stream.
		String sReqData = WebUtils.readBuffered(request);
		String sEncryptMsg = "";
		try {

			WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, sCorpID);


			// Checks the signature and decrypts the body. Any failure jumps to the outer catch,
			// which returns a plain-text error instead of an encrypted reply.
			String sMsg = wxcpt.DecryptMsg(sReqMsgSig, sReqTimeStamp, sReqNonce, sReqData);

			// The message text and the sender's WeChat id are taken from tags in the decrypted
			// XML.
			String content = WebUtils.resolvingXml(sMsg, WeChatConstantEnum.CONTENT.getValue());
			String fromUserName = WebUtils.resolvingXml(sMsg, WeChatConstantEnum.FROM_USER_NAME.getValue());
			WeChatAndJiraUserBean user = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId(fromUserName);
			// A fresh instance handles both the cache reads and writes and the reply XML for this
			// request.
			WeChatMessageUserDataService weChatMessageUserDataService = new WeChatUserDataServiceImpl();

			// Unbound sender: no mapping, or an empty Jira user name.
			if (user == null || "".equals(user.getJiraUserName())) {

				// If the user was already told they are unbound and this message has no text, no
				// reply is produced.
				if (weChatMessageUserDataService.getUserCacheData(fromUserName) != null) {

					Map<String, Object> userMap = weChatMessageUserDataService.getUserCacheData(fromUserName);

					// 已提示过未绑定且本次为空消息时不再回复
					if (userMap.get("notice") != null && "".equals(content)) {

						return null;
					}

				}

				// Records the notice so the empty-content check above can suppress later repeats.
				weChatMessageUserDataService.setUserCache(fromUserName, "notice", 0);

					String message = "当前帐号暂未绑定Jira用户，请绑定后确认可以进入应用首页，在进行此操作！\n\n";

					// The link carries the sender id encoded by CryptoUtil; the same format is
					// used for menu option 3.
					String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s",localPath,CryptoUtil.encodeSrc(fromUserName));

					// A separate link message is pushed alongside the encrypted text reply.
					WechatMessageUtil.sendMsgByWeChatId(fromUserName, "点击进入服务台！","进入服务台", link);

					String sRespData = weChatMessageUserDataService.xmlToInfo(fromUserName, WeChatConstantEnum.TEXT.getValue(), message, "", "");
					try {
						// A null reply XML yields a null response rather than an encryption
						// attempt.
						sEncryptMsg = sRespData == null ? null : wxcpt.EncryptMsg(sRespData, sReqTimeStamp, sReqNonce);
						return sEncryptMsg;
					} catch (Exception e) {
						e.printStackTrace();
						return "加密失败";
					}

			} else {
				StringBuilder message = new StringBuilder();
				StringBuilder err = null;
				String sRespData = "";
				Map<String, Object> userMap = weChatMessageUserDataService.getUserCacheData(fromUserName);

				// First contact, or no step cached: sets step 0, prompting true and quick-create
				// false, and replies with the home menu. The user's text is not processed this
				// time.
				if (userMap.size() <= 0 || !userMap.containsKey(WeChatConstantEnum.STEP.getValue())) {
					weChatMessageUserDataService.setUserCache(fromUserName, WeChatConstantEnum.STEP.getValue(), 0);
					weChatMessageUserDataService.setUserCache(fromUserName, WeChatConstantEnum.PROMPTING.getValue(), true);
					weChatMessageUserDataService.setUserCache(fromUserName, WeChatConstantEnum.QUICK_CREATE.getValue(), false);

					message.append(ConstantsUtils.homeTitle);


				} else {
					// Once the state exists, messages without text get no reply.
					if ("".equals(content)) {
						return null;
					}
					System.out.println(sdf.format(new Date()) + fromUserName);
					// Synchronises on the lock object UserLockUtils returns for this sender's
					// prefixed key, so callbacks from one sender don't read and advance the cached
					// step at the same time.
					synchronized (UserLockUtils.getLock("test" + fromUserName)) {
						// 当前人员在缓存中所处的步骤
						int step = Integer.parseInt(userMap.get(WeChatConstantEnum.STEP.getValue()).toString());
						// 当前用户是否处于可输入状态
						boolean prompting = userMap.get(WeChatConstantEnum.PROMPTING.getValue()) != null && Boolean.parseBoolean(userMap.get(WeChatConstantEnum.PROMPTING.getValue()).toString());

						// While prompting is false, input is ignored and nothing is returned.
						if (!prompting) {
							return null;
						} else {
							// "0" returns to the home menu from any step.
							if ("0".equals(content)) {
								WeChatServiceService wcmcs = ChooseServiceFactory.getChooseService(0);
								message.append(wcmcs.returnHome(user));
							} else {

								//     处理  QUICKCREATE 的状态
								err = weChatMessageUserDataService.isPrompting(fromUserName, content);
								// The step handler runs when the input was accepted, when
								// quick-create is active, or when the cached home page is 2. In
								// the last two cases the error is discarded.
								if (err == null || Boolean.parseBoolean(userMap.get(WeChatConstantEnum.QUICK_CREATE.getValue()).toString())
										|| "2".equals(String.valueOf(userMap.get(WeChatConstantEnum.HOME_PAGE.getValue())))) {

									// 当前用户的请求入口
									int homePage = 1;

									// 获取当前请求用户所处的主页 内容
									// 1 -- > 创建请求
									// 2 -- > 搜索知识库
									// 3 -- > 进入服务台
									if (userMap.get(WeChatConstantEnum.HOME_PAGE.getValue()) != null) {
										// A cached home page routes the message. Otherwise the
										// text itself picks the menu, e.g. "2" → knowledge base.
										homePage = Integer.parseInt(userMap.get(WeChatConstantEnum.HOME_PAGE.getValue()).toString());
									} else {
										if ("".equals(content.trim())) {
											return null;
										}
										// Non-numeric text throws here and ends in the outer
										// catch. A number outside 1–3 matches no case and leaves
										// the message empty apart from the footer.
										homePage = Integer.parseInt(content);
									}

									switch (homePage) {
										case 1:

											// The cached step selects the handler, and
											// WeChatStepManage delegates showMessage to it.
											QuickCreateService wcmcs = QuickCreateFactory.getChooseService(step);
											WeChatStepManage wsm = new WeChatStepManage();

											wsm.setWeChatServiceService(wcmcs);
											message.append(wsm.showMessage(homePage, step, user, content, interfaceDataService, localPath));

											break;
										case 2:

											KnowledgeBaseService wcmcs1 = KnowledgeBaseFactory.getChooseService(step);
											WeChatStepManage wsm1 = new WeChatStepManage();

											wsm1.setWeChatServiceService(wcmcs1);
											message.append(wsm1.showMessage(homePage, step, user, content, interfaceDataService, localPath));
											break;

										case 3:

											// Option 3 pushes the service desk link and then
											// replies with the home menu.
											String link = String.format("%s/wechat/index?code=FPUV&state=0&weChatUserId=%s",localPath,CryptoUtil.encodeSrc(fromUserName));

											WechatMessageUtil.sendMsg(user, "点击进入服务台！","进入服务台", link);

											WeChatServiceService wcmcs2 = ChooseServiceFactory.getChooseService(0);
											message.append(wcmcs2.returnHome(user));

											break;

									}

								} else {

									// Rejected input: the validation text becomes the reply.
									message.append(err);

								}


							}
						}


					}


				}
				// The builder goes through foot before serialisation, so whatever it appends is
				// part of the reply.
				weChatMessageUserDataService.foot(user, message);

				//创建回复的消息(明文格式)
				sRespData = weChatMessageUserDataService.xmlToInfo(fromUserName, WeChatConstantEnum.TEXT.getValue(), message.toString(), "", "");
				//加密

				try {
					// Encrypted with the request's own timestamp and nonce.
					sEncryptMsg = wxcpt.EncryptMsg(sRespData, sReqTimeStamp, sReqNonce);
				} catch (Exception e) {
					e.printStackTrace();
					return "加密失败";
				}


			}

		} catch (Exception e) {
			// 解密失败，失败原因请查看异常
			e.printStackTrace();
			// This error string is returned unencrypted.
			return "解密失败，失败原因请查看异常";
		}

		System.out.println(sdf.format(new Date()));
		// The encrypted reply XML from the bound-user path.
		return sEncryptMsg;
	}


}
