/*
 * Parses 13-character numbers with IdUtils and checks isValid against length, digits, the date in
 * the first six digits and the last digit.
 */
package com.brinorio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class IdUtilsTest {
  @Test
  public void validNumber() {
    assertTrue(IdUtils.parse("8001015009087").isValid());
  }

  @Test
  public void invalidNumbers() {
    // In order: one digit short, one digit extra, the last digit changed, letters, and the yyMMdd
    // date 800230, which is February 30.
    assertFalse(IdUtils.parse("800101500908").isValid());
    assertFalse(IdUtils.parse("80010150090870").isValid());
    assertFalse(IdUtils.parse("8001015009088").isValid());
    assertFalse(IdUtils.parse("80AB015009087").isValid());
    assertFalse(IdUtils.parse("8002305009084").isValid());
  }

  @Test
  public void futureBirthDateIsInvalidWhateverTheCheckDigit() {
    // Tomorrow's date as yyMMdd plus fixed digits, tried with every last digit 0 to 9. A future
    // date fails whichever last digit follows.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    String future = new SimpleDateFormat("yyMMdd").format(tomorrow.getTime()) + "500908";
    for (int digit = 0; digit < 10; digit++) {
      assertFalse(IdUtils.parse(future + digit).isValid());
    }
  }
}
