package com.brinorio.rhino;

import java.util.List;

/**
 * Opens a view with arguments, or (dismiss) closes the current one, going back up to viewPath if set.
 */
public class LinkFlow implements Flow {
    private String viewPath;
    private List<Object> arguments;
    private String onDismiss;
    private boolean dismiss;

    public LinkFlow(String viewPath, List<Object> arguments, String onDismiss, boolean dismiss) {
        this.viewPath = viewPath;
        this.arguments = arguments;
        this.onDismiss = onDismiss;
        this.dismiss = dismiss;
    }

    public String getViewPath() {
        return viewPath;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public String getOnDismiss() {
        return onDismiss;
    }

    public boolean isDismissLink() {
        return dismiss;
    }
}
