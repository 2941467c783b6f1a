package com.brinorio.rhino.ui;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TableItem extends ViewItem {
    /** Path of the query whose objects are the rows, or null for all objects of the bound type. */
    public String getQuery() {
        return getAttribute("query");
    }

    /** The column elements: label and value (an attribute path of the row's object). */
    public List<Element> getColumns() {
        List<Element> columns = new ArrayList<Element>();
        for (Element child : getChildElements()) {
            if (child.getTagName().equals("column")) {
                columns.add(child);
            }
        }
        return columns;
    }
}
