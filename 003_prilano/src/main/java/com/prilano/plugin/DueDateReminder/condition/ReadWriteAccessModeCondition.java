/*
 * Web-item condition that shows its element only while the Confluence site is in read-write access
 * mode, so read-only maintenance periods hide it.
 */
package com.prilano.plugin.DueDateReminder.condition;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import lombok.AllArgsConstructor;

/**
 * 仅在站点处于读写模式时显示
 */
@AllArgsConstructor
public class ReadWriteAccessModeCondition extends BaseConfluenceCondition
{
    private final AccessModeService accessModeService;
    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        // Any mode other than READ_WRITE, including read-only, yields false.
        return AccessMode.READ_WRITE.equals(accessModeService.getAccessMode());
    }
}
