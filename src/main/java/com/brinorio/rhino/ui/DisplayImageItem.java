package com.brinorio.rhino.ui;

public class DisplayImageItem extends ViewItem {
    /** The image file's name within the application. */
    public String getSource() {
        return getAttribute("src");
    }
}
