/*
 * Describes a named record type with plain attributes, outgoing relationships and relationships
 * that other types hold toward it, and resolves a member name to a Variable through those three
 * tables. Values must be Items whose type name matches this type's name, and they render through
 * the item's own display text. Equality and hash code use only the name.
 */
package com.brinorio.schema;

import com.brinorio.ScriptError;
import com.brinorio.data.Item;

import java.util.Hashtable;
import java.util.Map;

public class ObjectType extends Type<Item> {

  /**
   * Hashtable rejects null keys and values, so adding a Variable or Relationship whose name is
   * null throws NullPointerException.
   */
  private Hashtable<String, Variable> attributes;
  private Hashtable<String, Relationship> relationships;
  private Hashtable<String, Relationship> foreignRelationships;
  private String sortAttribute;
  private String displayFormat;
  private String name;
  private String label;

  public ObjectType(String name, String label) {
    this();
    this.name = name;
    this.label = label;
  }

  public ObjectType() {
    super(Item.class);
    attributes = new Hashtable<String, Variable>();
    relationships = new Hashtable<String, Relationship>();
    foreignRelationships = new Hashtable<String, Relationship>();
    displayFormat = "";
  }

  @Override
  public Item checkType(Object value) throws ScriptError {
    Item item;
    if (value == null) {
      // A null value skips the type check, so an absent reference is accepted.
      item = null;
    } else {
      item = super.checkType(value);
      String type = item.getTypeName();
      if (!type.equals(name)) {
        throw new ScriptError("Expected an " + name + ", received an " + type);
      }
    }
    return item;
  }

  @Override
  protected String valueToString(Item value, String format) {
    return value.getDisplay();
  }

  public boolean hasAttribute(String name) {
    Variable attribute = getAttribute(name);
    // Variables typed by an ObjectType are excluded, so relationships resolved through
    // getAttribute do not count as attributes.
    return attribute != null && !attribute.isRelationship();
  }

  @Override
  public Variable getAttribute(String name) {
    String excludingId = null;
    // For owner_id this strips three characters to give owner. The id form is a string variable
    // that is not writable and is marked as a relationship id, and an attribute literally named
    // owner_id still wins because attributes are checked first.
    if (name.endsWith("_id")) {
      excludingId = name.substring(0, name.length() - 3);
    }

    Variable variable;
    if (attributes.containsKey(name)) {
      variable = attributes.get(name);
    } else if (relationships.containsKey(name)) {
      Relationship rel = relationships.get(name);
      // The variable is built anew on each call from the relationship name and its target type,
      // and it is writable by default.
      variable = new Variable(rel.getName(), rel.getForeignType());
    } else if (excludingId != null && relationships.containsKey(excludingId)) {
      // Alternative way of referencing a relationship
      // is to provide the object id
      variable = new Variable(name, Primitive.STRING, false, true);
    } else if (foreignRelationships.containsKey(name)) {
      Relationship rel = foreignRelationships.get(name);
      // The table is keyed by the name the other side uses, and the result is a read-only
      // QueryType over the type that owns the relationship.
      variable = new Variable(rel.getForeignName(), QueryType.from(rel.getObjectType()), false);
    } else {
      variable = null;
    }
    return variable;
  }

  public String getDisplayFormat() {
    return displayFormat;
  }

  public String getName() {
    return name;
  }

  public void setDisplayFormat(String displayFormat) {
    if (displayFormat == null) {
      // Null is stored as an empty string, matching the constructor default, so getDisplayFormat
      // never returns null.
      this.displayFormat = "";
    } else {
      this.displayFormat = displayFormat;
    }
  }

  public void addAttribute(Variable attribute) {
    attributes.put(attribute.getName(), attribute);
  }

  public void addRelationship(Relationship rel) {
    relationships.put(rel.getName(), rel);
  }

  public void addForeignRelationship(Relationship rel) {
    // The relationship is indexed by its foreign name, the name under which this type sees the
    // other side's relationship.
    foreignRelationships.put(rel.getForeignName(), rel);
  }

  public Type getAttributeType(String attribute) {
    Variable spec = getAttribute(attribute);
    return spec == null ? null : spec.getType();
  }

  public Map<String, Variable> getAttributes() {
    // Returns the live table, so a caller's changes alter this type.
    return attributes;
  }

  public Map<String, Relationship> getRelationships() {
    return relationships;
  }

  public Relationship getRelationship(String name) { return relationships.get(name); }

  public boolean hasRelationship(String name) {
    return relationships.containsKey(name);
  }

  public Relationship getForeignRelationship(String name) {
    return foreignRelationships.get(name);
  }

  public Map<String, Relationship> getForeignRelationships() {
    return foreignRelationships;
  }

  public String getSortAttribute() {
    return sortAttribute;
  }

  public void setSortAttribute(String sortAttribute) {
    this.sortAttribute = sortAttribute;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(Object o) {
    boolean equal;
    if (this == o) {
      equal = true;
    } else if (o == null || getClass() != o.getClass()) {
      equal = false;
    } else {
      ObjectType that = (ObjectType) o;
      equal = !(name != null ? !name.equals(that.name) : that.name != null);
    }
    return equal;
  }

  @Override
  public int hashCode() {
    return name != null ? name.hashCode() : 0;
  }
}
