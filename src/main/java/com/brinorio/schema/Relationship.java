/*
 * Holds both ends of a link between two object types: name is used from objectType toward
 * foreignType, and foreignName from the other end back. Only foreignName can change after
 * construction.
 */
package com.brinorio.schema;

public class Relationship {

  private ObjectType objectType;
  private ObjectType foreignType;
  private String name;
  private String foreignName;

  public Relationship(ObjectType objectType, ObjectType foreignType, String name, String foreignName) {
    this.objectType = objectType;
    this.foreignType = foreignType;
    this.name = name;
    this.foreignName = foreignName;
  }

  public String getForeignName() {
    return foreignName;
  }

  public ObjectType getForeignType() {
    return foreignType;
  }

  public String getName() {
    return name;
  }

  public ObjectType getObjectType() {
    return objectType;
  }

  /**
   * ObjectType indexes foreign relationships by this name when they are added, so a later change
   * does not move an existing table entry.
   */
  public void setForeignName(String foreignName) {
    this.foreignName = foreignName;
  }
}
