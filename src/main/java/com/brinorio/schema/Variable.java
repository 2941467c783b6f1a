/*
 * Pairs a name with a Type, plus flags for writability and for being a relationship id, and
 * validates values by delegating to the type.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Variable {

  /**
   * Stays true unless a constructor that takes a writable flag sets it.
   */
  private boolean writable = true;
  private boolean relationshipId = false;
  private String name;
  private Type type;
  private String label;

  public Variable(String name, Type type) {
    this.name = name;
    this.type = type;
  }

  public Variable(String name, Type type, String label) {
    this.name = name;
    this.type = type;
    this.label = label;
  }

  public Variable(String name, Type type, boolean writable) {
    this.name = name;
    this.type = type;
    this.writable = writable;
  }

  public Variable(String name, Type type, boolean writable, boolean relationshipId) {
    this.name = name;
    this.type = type;
    this.writable = writable;
    this.relationshipId = relationshipId;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public boolean isWritable() {
    return writable;
  }

  public boolean isRelationship() {
    // This is derived from the type rather than stored, so any variable typed by an ObjectType
    // counts as a relationship.
    return type instanceof ObjectType;
  }

  public boolean isRelationshipId() {
    return relationshipId;
  }

  public boolean isQuery() {
    return type instanceof QueryType;
  }

  public List<ValidationError> validate(Object value) {
    List<ValidationError> errors;
    if (value == null) {
      // Null skips type validation and returns the shared immutable empty list, while other values
      // get a fresh mutable list.
      errors = Collections.emptyList();
    } else {
      errors = new ArrayList<ValidationError>();
      errors.addAll(type.validate(value));
    }
    return errors;
  }
}
