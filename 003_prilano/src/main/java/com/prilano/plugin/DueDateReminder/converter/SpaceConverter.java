/*
 * Builds a SpaceBean from either of two Space types. The API-model overload copies the key, the
 * name and, when the icon reference holds a value, the icon path. The persistent-space overload
 * also sets the ID and an icon URL. For a personal space that URL is the creator's profile
 * picture; otherwise it is the space logo path cut down to its /download or /images part. That
 * overload then sets a home URL, taken from the home page when there is one and otherwise from the
 * space URL path.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.web.Icon;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;

import org.apache.commons.lang3.StringUtils;

public class SpaceConverter {

	public static SpaceBean toBean(Space space) {
		SpaceBean spaceBean = new SpaceBean();
		spaceBean.setKey(space.getKey());
		spaceBean.setName(space.getName());
		if (space.getIconRef().get() != null) {
			spaceBean.setIconUrl(((Icon) space.getIconRef().get()).getPath());
		}
		return spaceBean;
	}

	public static SpaceBean toBean(com.atlassian.confluence.spaces.Space space) {
		SpaceBean spaceBean = new SpaceBean();
		spaceBean.setKey(space.getKey());
		spaceBean.setName(space.getName());
        spaceBean.setId(space.getId());

		// /download/thumbnails/1179656/HomePageLogo.png
		SpaceManager spaceManager = ComponentLocator.getComponent(SpaceManager.class);
		// The logo is fetched for every space, but for personal spaces its path is replaced by the
		// creator's picture.
		SpaceLogo logo = spaceManager.getLogoForSpace(space.getKey());
		String downloadPath = logo.getDownloadPath();

		if (space.isPersonal()) {
			ConfluenceUser user = space.getCreator();
			ConfluenceUserBean confluenceUserBean = new ConfluenceUserBean(user);
			downloadPath = confluenceUserBean.getProfilePicture().getPath();
		} else {
			// The test is greater than 0, not at least 0, so a path that already starts with
			// /download/ is kept as it is. Only a prefix before it is cut:
			// "/confluence/download/x.png" becomes "/download/x.png". Download paths are checked
			// before images paths, and a path matching neither is kept whole.
			if (downloadPath.indexOf("/download/") > 0) {
				downloadPath = downloadPath.substring(downloadPath.indexOf("/download"));
			} else if (downloadPath.indexOf("/images/") > 0) {
				downloadPath = downloadPath.substring(downloadPath.indexOf("/images"));
			}
		}

		spaceBean.setIconUrl(downloadPath);

		// If there is no home page and the space URL path is null or empty, homeUrl stays unset.
		if (space.getHomePage() != null) {
			spaceBean.setHomeUrl(space.getHomePage().getUrlPath());
		} else {
			String urlPath = space.getUrlPath();
			if (StringUtils.isNotEmpty(urlPath)) {
				spaceBean.setHomeUrl(urlPath);
			}
		}
		return spaceBean;
	}
}
