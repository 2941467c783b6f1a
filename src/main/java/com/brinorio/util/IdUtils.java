/*
 * Breaks a 13-digit identity number into birth date, age, gender code, citizenship flag and
 * validity, and checks the last digit against a computed one. parse runs each step only when the
 * string is long enough, keeps going after a failure and records the latest one, so only the valid
 * flag reflects errors.
 */
package com.brinorio.util;

import java.util.Calendar;
import java.util.TimeZone;

public class IdUtils {

  public static Calendar parseDate(String dateString) throws NumberFormatException {
    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // The two-digit year is read as 20yy and moved back a century when that would lie after the
    // current UTC year, so 05 gives 2005 while 99 gives 1999.
    int year = Integer.parseInt(dateString.substring(0, 2)) + 2000;
    int month = Integer.parseInt(dateString.substring(2, 4));
    if (month < 1 || month > 12) {
      throw new NumberFormatException("Invalid month: " + month);
    }
    int day = Integer.parseInt(dateString.substring(4, 6));
    if (day < 1 || day > 31) {
      throw new NumberFormatException("Invalid day: " + day);
    }
    if (year <= date.get(Calendar.YEAR)) {
      date.set(Calendar.YEAR, year);
    } else {
      date.set(Calendar.YEAR, year - 100);
    }
    date.set(Calendar.MONTH, month - 1);
    date.set(Calendar.DAY_OF_MONTH, day);
    // A day past the end of its month, such as 30 February, would roll into the next month
    if (date.get(Calendar.DAY_OF_MONTH) != day) {
      throw new NumberFormatException("Invalid day: " + day);
    }
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
    return date;
  }

  public static IdComponents parse(String id) {
    IdComponents result = new IdComponents();
    result.idNumber = id;

    String errorString;
    try {
      errorString = null;
      if (id.length() < 13) {
        errorString = "ID Number is too short";
      } else if (id.length() > 13) {
        errorString = "ID Number is too long";
      }

      // A string that is too short still gets its date, gender and citizenship parsed when it is
      // long enough for each.
      if (id.length() >= 6) {
        result.birthDate = parseDate(id);
        result.age = calculateAge(result.birthDate);
        if (result.age < 0) {
          errorString = "Birthdate is in the future";
        }
      }

      if (id.length() >= 7) {
        // A seventh digit from 5 to 9 gives code 0, and one from 0 to 4 gives 1.
        boolean male = Integer.parseInt(id.substring(6, 7)) >= 5;
        // 0 = male, 1 = female
        result.gender = male ? 0 : 1;
      }

      if (id.length() >= 11) {
        int citizenship = Integer.parseInt(id.substring(10, 11));
        result.southAfrican = citizenship == 0;
      }

      if (id.length() == 13) {
        int cdv = calculateCDV(id);
        int checkDigit = Integer.parseInt(id.charAt(12) + "");
        if (cdv != checkDigit) {
          errorString = "Invalid ID Number";
        }
      }
    } catch (NumberFormatException e) {
      // Non-digit characters in any parsed position stop parsing here, and fields parsed before
      // them stay set.
      errorString = "Invalid ID Number";
    }

    result.valid = errorString == null;
    return result;
  }

  private static int calculateAge(
                                     Calendar dob) {
    final Calendar now = Calendar.getInstance();

    int age;
    // A birth date after now gives -1, which parse reports as a future birth date.
    if (dob.after(now)) {
      age = -1;
    } else {
      int year1 = now.get(Calendar.YEAR);
      int year2 = dob.get(Calendar.YEAR);
      age = year1 - year2;
      int month1 = now.get(Calendar.MONTH);
      int month2 = dob.get(Calendar.MONTH);
      // One year is taken off when this year's birthday has not yet come.
      if (month2 > month1) {
        age--;
      } else if (month1 == month2) {
        int day1 = now.get(Calendar.DAY_OF_MONTH);
        int day2 = dob.get(Calendar.DAY_OF_MONTH);
        if (day2 > day1) {
          age--;
        }
      }
    }
    return age;
  }

  private static int calculateCDV(String id) {
    // The digit at index 12 is left out of both sums. The result is (10 - total mod 10) with 10
    // mapped to 0, so a total of 37 gives 3 and a total of 40 gives 0.
    final char[] digits = id.toCharArray();

    // a = Sum of the odd numbered digits.
    int oddsTotal = 0;
    for (int oddIndex = 0; oddIndex < 12; oddIndex += 2) {
      oddsTotal += digits[oddIndex] - '0';
    }

    // b = Even numbered digits are concatenated into one number and then
    // multiplied by 2. Then the digits of the result are added.
    int evensTotal = 0;
    for (int evenIndex = 1; evenIndex < 13; evenIndex += 2) {
      // basic algorythm first(charAtEvenIndex * 10^x)' where x is
      // 11-index/2
      // starting at 11, decreasing by two until hit 1
      int factor = (11 - evenIndex) / 2;
      // Places each digit at its decimal position, so digits 2, 4, 6, 8, 0, 2 form 246802; doubled
      // this is 493604, whose digits sum to 26.
      evensTotal += (digits[evenIndex] - '0') * Math.pow(10, factor);
    }

    // double
    evensTotal *= 2;
    // then sum the digits of the doubled number
    char[] evenChars = Integer.toString(evensTotal).toCharArray();
    evensTotal = 0;
    for (char evenChar : evenChars) {
      evensTotal += evenChar - '0';
    }

    // (c):= Sum of both 'a' and 'b'.
    return 10 - ((evensTotal + oddsTotal) % 10) == 10 ? 0 : 10 - ((evensTotal + oddsTotal) % 10);
  }

  public static class IdComponents {
    /**
     * These fields stay null when the id is too short or fails before their step, and only
     * validity is exposed.
     */
    private Calendar birthDate;
    private Integer age;
    private Integer gender;
    private boolean valid;
    private Boolean southAfrican;
    private String idNumber;

    public boolean isValid() {
      return valid;
    }

  }

}
