/*
 * Holds the localized error messages returned to the plugin's callers. Each constant's text is
 * resolved by I18nUtil.getMessage while the enum class is being initialized, and a full-width
 * exclamation mark is appended. The locale that is active at the first use of the enum therefore
 * fixes every constant's text for as long as the class stays loaded. getValue returns that stored
 * text.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

public enum ErrorCodeEnumCN {

    /**
     * Each argument is a resource-bundle key. A key that is missing from the bundle makes
     * getMessage throw, and that exception aborts initialization of the whole enum.
     */
    DoorInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.DoorInfoError") + "！"),
    RequestTypeInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.RequestTypeInfoError") + "！"),
    RequestPortalTypeInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.RequestPortalTypeInfoError") + "！"),

    KnowledgeBaseInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.KnowledgeBaseInfoError") + "！"),
    KnowledgeBaseSharedInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.KnowledgeBaseSharedInfoError") + "！"),
    RequestTypeFieldsError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.RequestTypeFieldsError") + "！"),

    QueryRequestError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.QueryRequestError") + "！"),
    QueryRequestDetailError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.QueryRequestDetailError") + "！"),
    CreateRequestError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.CreateRequestError") + "！"),
    CountRequestError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.CountRequestError") + "！"),
    UpdateRequestStatusError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.UpdateRequestStatusError") + "！"),
    AddRequestCommentError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.AddRequestCommentError") + "！"),
    UpdateRequestNoticeError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.UpdateRequestNoticeError") + "！"),
    FeedbackRequestError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.FeedbackRequestError") + "！"),
    QueryRequestTokenError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.QueryRequestTokenError") + "！"),

    ShareSearchUserError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.ShareSearchUserError") + "！"),
    ShareUserAndOrgError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.ShareUserAndOrgError") + "！"),
    DeleteSharedObjectError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.ShareUserAndOrgError") + "！"),

    ApprovalRequestError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.ApprovalRequestError") + "！"),

    ComponentInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.ComponentInfoError") + "！"),

    HelpFulSendError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.HelpFulSendError") + "！"),
    HelpFulInfoError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.HelpFulInfoError") + "！"),
    FileUploadError(I18nUtil.getMessage("com.prilano.plugin.weChatWork.ErrorCodeEnumCN.FileUploadError") + "！");

    /**
     * The resolved, localized text with the exclamation mark already appended. It never changes
     * after construction.
     */
    private final String value;

    ErrorCodeEnumCN(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
