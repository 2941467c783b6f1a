/*
 * Shared instances for the built-in value types. valueToString formats dates with SimpleDateFormat
 * and numbers with String.format when a format is given; other values become String.valueOf text.
 */
package com.brinorio.schema;

import com.brinorio.UUID;
import com.brinorio.data.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A plain value type. format is a String.format pattern after "%" for numbers, a SimpleDateFormat
 * pattern for dates.
 */
public class Primitive<T> extends Type<T> {
  public static final Primitive<String> STRING = new Primitive<String>(String.class, "text");
  public static final Primitive<Integer> INTEGER = new Primitive<Integer>(Integer.class, "integer");
  public static final Primitive<Boolean> BOOLEAN = new Primitive<Boolean>(Boolean.class, "boolean");
  public static final Primitive<Date> DATE = new Primitive<Date>(Date.class, "date");
  public static final Primitive<Date> DATETIME = new Primitive<Date>(Date.class, "datetime");
  public static final Primitive<Location> LOCATION = new Primitive<Location>(Location.class, "location");
  public static final Primitive<UUID> ATTACHMENT = new Primitive<UUID>(UUID.class, "attachment");

  private String name;

  /**
   * The name defaults to the class's simple name.
   */
  public Primitive(Class<T> valueClass) {
    this(valueClass, valueClass.getSimpleName());
  }

  public Primitive(Class<T> valueClass, String name) {
    super(valueClass);
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  protected String valueToString(T value, String format) {
    if (value instanceof Date) {
      if (format == null) {
        // This is an identity check, so only the DATETIME constant gets the time-of-day pattern;
        // DATE and any other Date primitive get the date-only pattern.
        format = this == DATETIME ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
      }
      return new SimpleDateFormat(format).format((Date) value);
    } else if (format != null && value instanceof Number) {
      // The format follows "%": "05d" with 7 gives "00007".
      return String.format("%" + format, value);
    }
    return String.valueOf(value);
  }
}
