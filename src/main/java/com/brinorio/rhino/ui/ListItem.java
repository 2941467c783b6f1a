package com.brinorio.rhino.ui;

public class ListItem extends ViewItem {
    /** Attribute list-type: 2 or 3 shows a static list, anything else (default 1) a dropdown. */
    public int getListType() {
        String type = getAttribute("list-type");
        return type == null ? 1 : Integer.parseInt(type.trim());
    }

    /** Path of the query whose objects are listed, or null for all objects of the bound type. */
    public String getQuery() {
        return getAttribute("query");
    }

    /** Function a static list runs with the pressed object, or null. */
    public String getOnPress() {
        return getAttribute("on-press");
    }
}
