package com.brinorio.schema;

import java.util.Map;

/**
 * A type whose values are picked from options, listed as value to label.
 */
public interface ChoiceType {
  boolean hasOption(Object value);

  Map<?, String> getOptions();
}
