package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a view. Keeps its XML element, so item classes read their own attributes.
 */
public class ViewItem {
    private int cid;
    private Element element;

    void init(int cid, Element element) {
        this.cid = cid;
        this.element = element;
    }

    public int getCid() {
        return cid;
    }

    /** The attribute's text, or null when absent. */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public List<Element> getChildElements() {
        List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    public String getBinding() {
        return getAttribute("bind");
    }

    public boolean isRequired() {
        return "true".equals(getAttribute("required"));
    }

    public boolean isEditable() {
        return !"false".equals(getAttribute("editable"));
    }

    /** hide-if names a path, optionally negated with "!"; hidden when the value is set and not false, 0 or "". */
    public boolean isHidden(Evaluable scope) {
        String condition = getAttribute("hide-if");
        if (condition == null) {
            return false;
        }
        boolean negate = condition.startsWith("!");
        Object value = scope.evaluate(negate ? condition.substring(1).trim() : condition.trim());
        boolean truthy = value instanceof Boolean ? (Boolean) value
                : value instanceof Number ? ((Number) value).doubleValue() != 0 : value != null && !"".equals(value);
        return truthy != negate;
    }

    public String getLabel(Evaluable scope) {
        return Evaluator.interpolate(getAttribute("label"), scope);
    }
}
