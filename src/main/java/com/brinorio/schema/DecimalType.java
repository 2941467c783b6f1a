/*
 * Renders single-precision decimals as text and maps them to and from FLOAT message values; with
 * no format, the number gets six fraction digits and trailing zeros are then trimmed.
 */
package com.brinorio.schema;

import com.brinorio.Message;

public class DecimalType extends Primitive<Float> {

  public DecimalType() {
    super(Float.class);
  }

  @Override
  public String toString() {
    return "Decimal";
  }

  @Override
  protected String valueToString(Float value, String format) {
    if (format != null) {
      return String.format("%" + format, value);
    } else {
      // The separator follows the default locale, so trimming stops at either form: 2.5 gives
      // 2.500000 and then 2.5, while 2.0 keeps its single zero.
      String s = String.format("%.6f", value);
      return stripTrailingZeros(s);
    }
  }

  private static String stripTrailingZeros(String s) {
    while (s.endsWith("0")) {
      // Allow 2.0, and 2,0
      if (!s.endsWith(".0") && !s.endsWith(",0")) {
        s = s.substring(0, s.length() - 1);
      } else {
        break;
      }
    }
    return s;
  }

  @Override
  protected Message.Value toPbImplementation(Object value) {
    Message.Value.Builder v = Message.Value.newBuilder();
    v.setType(Message.Value.Type.FLOAT);
    v.setDecimal((Float) value);
    return v.build();
  }

  @Override
  protected Object fromPbImplementation(Message.Value pb) {
    // A message with no decimal set yields null rather than zero.
    return pb.hasDecimal() ? Float.valueOf(pb.getDecimal()) : null;
  }
}
