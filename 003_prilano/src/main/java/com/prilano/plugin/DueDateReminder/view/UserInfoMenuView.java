/*
 * Action for the user info menu: each GET requires the userInfoMenu web resource, keyed with the
 * dotless plug-in version from PomParse, and getCurrentUser gives the page the logged-in user's
 * full name.
 */
package com.prilano.plugin.DueDateReminder.view;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.prilano.confluence.plugin.common.core.DsdApp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class UserInfoMenuView extends ConfluenceActionSupport {
    /**
     * Injected through the Lombok setter, since the class only has a no-argument constructor.
     */
    @Setter
    @Getter
    private PageBuilderService pageBuilderService;

    @Override
    @PermittedMethods(HttpMethod.GET)
    public String execute() throws Exception {
        // The version suffix changes the resource key with every release, e.g. 1.2.3 gives
        // entrypoint-userInfoMenu123.
        pageBuilderService.assembler().resources().requireWebResource(
                "com.prilano.plugin.DueDateReminder:entrypoint-userInfoMenu" + PomParse.parsePluginVersionNum()
        );

        return super.execute();
    }

    /**
     * Returns the full name of the user that DsdApp reports as logged in, or an empty string for
     * an anonymous request, so the page never gets null.
     */
    public String getCurrentUser() {
        ConfluenceUser loginUser = DsdApp.getLoggedInUser();
        if (loginUser != null) {
            return loginUser.getFullName();
        }

        return "";
    }
}
