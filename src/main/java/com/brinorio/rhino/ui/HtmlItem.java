package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;

public class HtmlItem extends ViewItem {
    /** The content attribute, with values of the scope filled in as in labels. */
    public String getHtml(Evaluable scope) {
        return Evaluator.interpolate(getAttribute("content"), scope);
    }
}
