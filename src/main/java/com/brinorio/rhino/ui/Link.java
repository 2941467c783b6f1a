package com.brinorio.rhino.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A link to another view: its path, the paths whose values become the view's arguments, and the
 * function the opening view runs when the linked view completes.
 */
public class Link {
    private String viewPath;
    private List<String> arguments = new ArrayList<String>();
    private String onComplete;

    /** args is a comma-separated list of paths; empty strings count as absent. */
    public Link(String viewPath, String args, String onComplete) {
        this.viewPath = viewPath;
        if (args != null) {
            for (String arg : args.split(",")) {
                if (arg.trim().length() > 0) {
                    arguments.add(arg.trim());
                }
            }
        }
        this.onComplete = onComplete == null || onComplete.length() == 0 ? null : onComplete;
    }

    public String getViewPath() {
        return viewPath;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public String getOnComplete() {
        return onComplete;
    }
}
