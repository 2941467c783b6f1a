package com.brinorio.rhino.ui;

import com.brinorio.rhino.Application;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed view: its path ("/main"), title, variables (an object type whose attributes they are),
 * parameters in order, and content.
 */
public class View {
    private Application application;
    private String path;
    private String title;
    private ObjectType type;
    private List<String> parameters = new ArrayList<String>();
    private ItemGroup content;

    View(Application application, String path, String title, ItemGroup content) {
        this.application = application;
        this.path = path;
        this.title = title;
        this.content = content;
        this.type = new ObjectType(path, title);
    }

    void addVariable(String name, Type<?> variableType, boolean parameter) {
        type.addAttribute(new Variable(name, variableType));
        if (parameter) {
            parameters.add(name);
        }
    }

    public String getPath() {
        return path;
    }

    /** The title attribute, with {path} parts left for ViewInstance.getTitle to fill in. */
    public String getTitle() {
        return title;
    }

    public ObjectType getType() {
        return type;
    }

    public Iterable<String> getAllVariableNames() {
        return type.getAttributes().keySet();
    }

    public Type<?> getVariableType(String name) {
        return type.getAttributeType(name);
    }

    public List<String> getParameters() {
        return parameters;
    }

    /** Views always open in ViewActivity: none names a native implementation. */
    public String getNativeImplementation() {
        return null;
    }

    public Application getApplication() {
        return application;
    }

    public ViewItem getContent() {
        return content;
    }
}
