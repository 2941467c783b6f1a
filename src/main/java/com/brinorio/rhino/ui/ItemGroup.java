/*
 * A view item that holds the child items XmlViewParser adds to it, in element order.
 */
package com.brinorio.rhino.ui;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup extends ViewItem {
    private List<ViewItem> children = new ArrayList<ViewItem>();

    public List<ViewItem> getChildren() {
        return children;
    }
}
