package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;

public class InfoItem extends ViewItem {
    /** The value attribute with {path} parts filled in from the scope. */
    public String getValue(Evaluable scope) {
        return XmlViewParser.interpolate(getAttribute("value"), scope);
    }
}
