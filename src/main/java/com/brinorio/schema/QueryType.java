package com.brinorio.schema;

import com.brinorio.data.Query;

/**
 * The type of a query over one object type, such as a foreign relationship.
 */
public class QueryType extends Type<Query> {
  private ObjectType objectType;

  private QueryType(ObjectType objectType) {
    super(Query.class);
    this.objectType = objectType;
  }

  public static QueryType from(ObjectType objectType) {
    return new QueryType(objectType);
  }

  @Override
  public String toString() {
    return "query " + objectType;
  }

  @Override
  protected String valueToString(Query value, String format) {
    return "";
  }
}
