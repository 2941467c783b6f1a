/*
 * The item for a signature element, which also reads its on-capture attribute (null when absent).
 */
package com.brinorio.rhino.ui;

public class SignatureItem extends ViewItem {
    public String getOnCapture() {
        return getAttribute("on-capture");
    }
}
