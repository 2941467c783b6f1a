package com.brinorio.rhino.ui;

public class ButtonItem extends ViewItem {
    /** Name of the script function on-press runs, or null. */
    public String getOnPress() {
        return getAttribute("on-press");
    }

    /** The link the button follows (attribute link with args and on-complete), or null. */
    public Link getLink() {
        String view = getAttribute("link");
        return view == null ? null : new Link(view, getAttribute("args"), getAttribute("on-complete"));
    }

    public boolean isValidate() {
        return "true".equals(getAttribute("validate"));
    }
}
