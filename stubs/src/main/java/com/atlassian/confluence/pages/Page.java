/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private List<Page> children = new ArrayList<>();

    public String getNameForComparison() {
        return getTitle() == null ? "" : getTitle().toLowerCase();
    }

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public void addChild(Page child) {
        children.add(child);
    }

    @Override
    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>(children);
        return copy;
    }
}
