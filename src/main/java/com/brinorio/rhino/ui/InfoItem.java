package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;

public class InfoItem extends ViewItem {
    /** The value attribute with {path} parts filled in from the scope. */
    public String getValue(Evaluable scope) {
        return Evaluator.interpolate(getAttribute("value"), scope);
    }
}
