/*
 * Describes a set-valued type whose members are string keys mapped to display labels in insertion
 * order. Values render as their labels joined by commas and travel in messages as a SET_STRING
 * list, which is read back into a sorted set, so members come back in alphabetical order.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MultipleChoiceStringType extends Type<Set> implements
                                                        ChoiceType {

  private LinkedHashMap<String, String> options;

  public MultipleChoiceStringType() {
    this(new LinkedHashMap<String, String>());
  }

  public MultipleChoiceStringType(Map<String, String> options) {
    super(Set.class);
    this.options = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : options.entrySet()) {
      addOption(entry.getKey(), entry.getValue());
    }
  }

  public void addOption(String value, String option) {
    // Adding an existing key again replaces its label but keeps its first position in the map.
    options.put(value, option);
  }

  @Override
  public boolean hasOption(Object value) {
    return options.containsKey(value);

  }

  @Override
  public Map<String, String> getOptions() {
    return options;
  }

  @Override
  public String toString() {
    return "multiple-choice-string " + options;
  }

  @Override
  protected String valueToString(Set valueArray, String format) {
    String result = "";
    // Keys with no label are left out, and the final comma and space are trimmed only when
    // something was added.
    for (Object value : valueArray) {
      String option = options.get(value);
      if (option != null) {
        result += option;
        result += ", ";
      }
    }

    if (result.length() > 2) {
      result = result.substring(0, result.length() - 2);
    }
    return result;
  }

  public String[] toStringArray(Set value) {
    Object[] values = value.toArray(new Object[value.size()]);
    String[] strings = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      // Any member that is not a String makes this cast throw ClassCastException.
      strings[i] = (String) values[i];
    }
    return strings;
  }

  public static Set<String> create(String... values) {
    TreeSet<String> set = new TreeSet<String>();
    // The TreeSet drops duplicate arguments and orders the rest alphabetically.
    Collections.addAll(set, values);
    return set;
  }

  @Override
  protected Message.Value toPbImplementation(Object value) {
    Message.Value.Builder v = Message.Value.newBuilder();
    v.setType(Message.Value.Type.SET_STRING);
    v.addAllSetString((Set) value);
    return v.build();
  }

  @Override
  protected Object fromPbImplementation(Message.Value pb) {
    return new TreeSet<String>(pb.getSetStringList());
  }
}
