package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;

public class HtmlItem extends ViewItem {
    /** The content attribute, with values of the scope filled in as in labels. */
    public String getHtml(Evaluable scope) {
        return XmlViewParser.interpolate(getAttribute("content"), scope);
    }
}
