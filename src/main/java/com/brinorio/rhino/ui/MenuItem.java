package com.brinorio.rhino.ui;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MenuItem extends ViewItem {
    /** The entry elements: label with on-press, or link with args and on-complete; validate. */
    public List<Element> getEntries() {
        List<Element> entries = new ArrayList<Element>();
        for (Element child : getChildElements()) {
            if (child.getTagName().equals("entry")) {
                entries.add(child);
            }
        }
        return entries;
    }
}
