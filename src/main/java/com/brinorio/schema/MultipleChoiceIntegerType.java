/*
 * Describes a set-valued type whose members are integer keys into an insertion-ordered map of
 * labels, where an option added without a key is numbered one past the largest key seen so far.
 * Values render as their labels joined by commas and travel in messages as a SET item list, which
 * is read back into a sorted set.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MultipleChoiceIntegerType extends Type<Set> implements
                                                        ChoiceType {

  /**
   * Starts at -1 so the first unkeyed option gets key 0, and it only grows, since an explicit key
   * below it leaves it unchanged.
   */
  private int largest = -1;
  private LinkedHashMap<Integer, String> options;

  public MultipleChoiceIntegerType(Map<Integer, String> options) {
    super(Set.class);
    this.options = new LinkedHashMap<Integer, String>();
    for (Map.Entry<Integer, String> entry : options.entrySet()) {
      addOption(entry.getKey(), entry.getValue());
    }
  }

  public MultipleChoiceIntegerType() {
    this(new LinkedHashMap<Integer, String>());
  }

  public void addOption(int value, String option) {
    options.put(value, option);
    largest = Math.max(largest, value);
  }

  public void addOption(String option) {
    // With keys 3 and 7 present, the new option receives key 8.
    addOption(largest + 1, option);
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
  public String toString() {
    return "multiple-choice-integer " + options;
  }

  @Override
  protected String valueToString(Set valueArray, String format) {
    String result = "";
    // Members without a label are skipped, and the last separator is cut so that one label has no
    // trailing comma; an empty result stays empty.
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

  public int[] toIntArray(Set value) {
    Object[] values = value.toArray(new Object[value.size()]);
    int[] ints = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      // Any member that is not an Integer makes this cast throw ClassCastException.
      ints[i] = (Integer) values[i];
    }
    return ints;
  }

  public static Set<Integer> create(int... values) {
    TreeSet<Integer> set = new TreeSet<Integer>();
    for (int value : values) {
      set.add(value);
    }
    return set;
  }

  @Override
  protected Message.Value toPbImplementation(Object value) {
    Message.Value.Builder v = Message.Value.newBuilder();
    v.setType(Message.Value.Type.SET);
    v.addAllItem((Set) value);
    return v.build();
  }

  @Override
  protected Object fromPbImplementation(Message.Value pb) {
    return new TreeSet<Integer>(pb.getItemList());
  }
}
