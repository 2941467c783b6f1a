/*
 * Loads an application's object types from schema.xml in two passes. The first pass creates each
 * object type with its attributes and registers it. The second pass links belongs-to
 * relationships, which lets one type refer to another declared later in the file. parseType maps a
 * type name to a Type and fills in its choice options; it serves both schema attributes and view
 * variables.
 */
package com.brinorio.schema;

import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The object types of an application, read from schema.xml.
 */
public class Schema {
  /**
   * Keeps declaration order; a second object with the same name replaces the first.
   */
  private Map<String, ObjectType> objectTypes = new LinkedHashMap<String, ObjectType>();

  public ObjectType getObjectType(String name) {
    return objectTypes.get(name);
  }

  public void addObjectType(ObjectType type) {
    objectTypes.put(type.getName(), type);
  }

  /**
   * Reads &lt;schema&gt; with &lt;object name label display sort&gt; elements holding
   * &lt;attribute name label type&gt; (choice types with &lt;option value&gt;label&lt;/option&gt;)
   * and &lt;belongs-to name type foreign-name&gt;. Closes the stream.
   */
  public static Schema load(InputStream in) throws IOException {
    Element root = XmlHelper.parse(in, "schema.xml").getDocumentElement();
    Schema schema = new Schema();
    // getElementsByTagName searches all descendants, not only direct children, and the same holds
    // for the attribute, belongs-to and option lookups below.
    NodeList objects = root.getElementsByTagName("object");
    for (int i = 0; i < objects.getLength(); i++) {
      Element object = (Element) objects.item(i);
      ObjectType type = new ObjectType(object.getAttribute("name"), object.getAttribute("label"));
      type.setDisplayFormat(object.getAttribute("display"));
      if (object.hasAttribute("sort")) {
        type.setSortAttribute(object.getAttribute("sort"));
      }
      NodeList attributes = object.getElementsByTagName("attribute");
      for (int j = 0; j < attributes.getLength(); j++) {
        Element attribute = (Element) attributes.item(j);
        type.addAttribute(new Variable(attribute.getAttribute("name"), parseType(attribute),
            attribute.getAttribute("label")));
      }
      schema.addObjectType(type);
    }
    // Every type is registered by now, so a belongs-to can name any type in the file.
    for (int i = 0; i < objects.getLength(); i++) {
      Element object = (Element) objects.item(i);
      ObjectType type = schema.getObjectType(object.getAttribute("name"));
      NodeList links = object.getElementsByTagName("belongs-to");
      for (int j = 0; j < links.getLength(); j++) {
        Element link = (Element) links.item(j);
        ObjectType foreign = schema.getObjectType(link.getAttribute("type"));
        // An unknown target type fails the whole load.
        if (foreign == null) {
          throw new IOException("Unknown type in schema.xml: " + link.getAttribute("type"));
        }
        Relationship rel = new Relationship(type, foreign, link.getAttribute("name"),
            link.hasAttribute("foreign-name") ? link.getAttribute("foreign-name") : null);
        type.addRelationship(rel);
        // Only relationships with a foreign-name are added to the foreign type.
        if (rel.getForeignName() != null) {
          foreign.addForeignRelationship(rel);
        }
      }
    }
    return schema;
  }

  /**
   * The value type named by the element's "type" attribute, with its &lt;option value&gt;
   * children: also used for view variables.
   */
  public static Type<?> parseType(Element attribute) throws IOException {
    String name = attribute.getAttribute("type");
    Type<?> type;
    if (name.equals("text")) {
      type = Primitive.STRING;
    } else if (name.equals("integer")) {
      type = Primitive.INTEGER;
    } else if (name.equals("decimal")) {
      // Decimal and choice types get a new instance on each call, since options are added to the
      // choice instance; the fixed primitives are shared constants.
      type = new DecimalType();
    } else if (name.equals("boolean")) {
      type = Primitive.BOOLEAN;
    } else if (name.equals("date")) {
      type = Primitive.DATE;
    } else if (name.equals("datetime")) {
      type = Primitive.DATETIME;
    } else if (name.equals("location")) {
      type = Primitive.LOCATION;
    } else if (name.equals("attachment")) {
      type = Primitive.ATTACHMENT;
    } else if (name.equals("single-choice")) {
      type = new SingleChoiceType();
    } else if (name.equals("multiple-choice")) {
      type = new MultipleChoiceIntegerType();
    } else if (name.equals("multiple-choice-text")) {
      type = new MultipleChoiceStringType();
    } else {
      // The same message is used when a view variable names an unknown type.
      throw new IOException("Unknown type in schema.xml: " + name);
    }
    // <option value="2">High</option> adds 2 → "High" to a single-choice or multiple-choice type,
    // and "2" → "High" to multiple-choice-text. A non-numeric value throws NumberFormatException
    // for the integer choice types, and options under any other type are ignored.
    NodeList options = attribute.getElementsByTagName("option");
    for (int i = 0; i < options.getLength(); i++) {
      Element option = (Element) options.item(i);
      String value = option.getAttribute("value");
      if (type instanceof SingleChoiceType) {
        ((SingleChoiceType) type).addOption(Integer.parseInt(value), option.getTextContent());
      } else if (type instanceof MultipleChoiceIntegerType) {
        ((MultipleChoiceIntegerType) type).addOption(Integer.parseInt(value), option.getTextContent());
      } else if (type instanceof MultipleChoiceStringType) {
        ((MultipleChoiceStringType) type).addOption(value, option.getTextContent());
      }
    }
    return type;
  }
}
