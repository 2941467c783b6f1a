/*
 * Builds a View from a NAME.view.xml stream. loadView parses the root element, turns its var and
 * param children into view variables, then calls addItems to walk the element tree. addItems
 * creates each known tag's item class from ITEMS and recurses into every ItemGroup. The cid
 * counter carries over between loads on the same parser, and an unknown tag fails the whole load.
 */
package com.brinorio.rhino.ui;

import com.brinorio.rhino.Application;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Schema;
import com.brinorio.schema.Type;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads NAME.view.xml: a view element with var and param elements, then the items.
 */
public class XmlViewParser {
    /**
     * Maps tag to item class; addItems creates each class reflectively, so every class needs an
     * accessible no-argument constructor.
     */
    private static final Map<String, Class<? extends ViewItem>> ITEMS = new HashMap<String, Class<? extends ViewItem>>();

    static {
        ITEMS.put("info", InfoItem.class);
        ITEMS.put("heading", HeadingItem.class);
        ITEMS.put("text-input", TextInputItem.class);
        ITEMS.put("button", ButtonItem.class);
        ITEMS.put("dropdown", SingleChoiceDropdownItem.class);
        ITEMS.put("radio", SingleChoiceRadioItem.class);
        ITEMS.put("checklist", ChecklistItem.class);
        ITEMS.put("list", ListItem.class);
        ITEMS.put("barcode", BarcodeItem.class);
        ITEMS.put("signature", SignatureItem.class);
        ITEMS.put("capture-photo", PictureItem.class);
        ITEMS.put("view-photo", ViewPictureItem.class);
        ITEMS.put("html", HtmlItem.class);
        ITEMS.put("menu", MenuItem.class);
        ITEMS.put("date", DateItem.class);
        ITEMS.put("datetime", DateTimeItem.class);
        ITEMS.put("table", TableItem.class);
        ITEMS.put("gps", GpsItem.class);
        ITEMS.put("image", DisplayImageItem.class);
        ITEMS.put("group", ItemGroup.class);
        ITEMS.put("columns", ColumnGroup.class);
    }

    private Application application;
    /**
     * Shared by all loadView calls on this parser, so ids keep increasing across views: the root
     * first, then items depth-first in document order.
     */
    private int cid;

    public XmlViewParser(Application application) {
        this.application = application;
    }

    /** No plugins exist; the table above is the whole item set. */
    public void setPlugins(ParserPluginManager plugins) {
    }

    public View loadView(String name, InputStream in) throws IOException {
        Element root = XmlHelper.parse(in, name + ".view.xml").getDocumentElement();
        ItemGroup content = new ItemGroup();
        content.init(cid++, root);
        // Both "main" and "/main" give the path "/main".
        View view = new View(application, name.startsWith("/") ? name : "/" + name,
                content.getAttribute("title"), content);
        // Variables are registered before the items, and parameters are kept in the order of their
        // param elements, which execute relies on to match LinkFlow arguments by position.
        for (Element child : content.getChildElements()) {
            String tag = child.getTagName();
            if (tag.equals("var") || tag.equals("param")) {
                view.addVariable(child.getAttribute("name"), type(child), tag.equals("param"));
            }
        }
        addItems(content, name);
        return view;
    }

    private void addItems(ItemGroup group, String name) throws IOException {
        for (Element child : group.getChildElements()) {
            String tag = child.getTagName();
            Class<? extends ViewItem> itemClass = ITEMS.get(tag);
            if (itemClass != null) {
                ViewItem item;
                try {
                    item = itemClass.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                item.init(cid++, child);
                group.getChildren().add(item);
                // Any ItemGroup, including a subclass, gets its own children added recursively.
                if (item instanceof ItemGroup) {
                    addItems((ItemGroup) item, name);
                }
            } else if (!tag.equals("var") && !tag.equals("param")) {
                throw new IOException("Unknown element <" + tag + "> in view " + name);
            }
        }
    }

    /** An object type of the schema, "query:" and one, or an attribute type of schema.xml. */
    private Type<?> type(Element variable) throws IOException {
        String name = variable.getAttribute("type");
        // "query:order" gives a QueryType over the object type order, and "order" gives that
        // ObjectType itself. Any other name, such as "integer", goes to Schema.parseType;
        // "query:integer" also reaches parseType unchanged and fails there.
        boolean query = name.startsWith("query:");
        ObjectType objectType = application.getSchema().getObjectType(query ? name.substring(6) : name);
        if (objectType != null) {
            return query ? QueryType.from(objectType) : objectType;
        }
        return Schema.parseType(variable);
    }
}
