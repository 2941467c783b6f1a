/*
 * An integer choice whose options are kept in insertion order. hasOption matches map keys, so only
 * Integer values are found, and a value with no option formats as empty text.
 */
package com.brinorio.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One integer picked from options; shown as its option's label.
 */
public class SingleChoiceType extends Primitive<Integer> implements ChoiceType {
  private LinkedHashMap<Integer, String> options = new LinkedHashMap<Integer, String>();

  public SingleChoiceType() {
    super(Integer.class, "single-choice");
  }

  public void addOption(int value, String label) {
    options.put(value, label);
  }

  @Override
  public boolean hasOption(Object value) {
    return options.containsKey(value);
  }

  @Override
  public Map<Integer, String> getOptions() {
    return options;
  }

  @Override
  protected String valueToString(Integer value, String format) {
    // A value missing from the options, such as 5 when only 1 and 2 were added, shows as "".
    String label = options.get(value);
    return label == null ? "" : label;
  }
}
