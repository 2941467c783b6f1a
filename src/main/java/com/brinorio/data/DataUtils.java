/*
 * Comparison helpers that order two items by one named attribute, with a null item treated as a
 * null attribute.
 */
package com.brinorio.data;

import java.util.Calendar;
import java.util.Date;

/**
 * Various utilities
 *
 */
public class DataUtils {

    /**
     * Compare two items on the given attribute. A field name starting with "-" means that the
     * comparison should be done in reverse.
     */
    public static int compare(Item one, Item two, String fieldName) {
        boolean reversed = false;
        // A leading "-" is stripped before the lookup and negates the result: with names "b" and
        // "a", "-name" gives -compare("b", "a"), a negative number.
        if (fieldName.startsWith("-")) {
            reversed = true;
            fieldName = fieldName.substring(1);
        }
        Object attr1 = one == null ? null : one.get(fieldName);
        Object attr2 = two == null ? null : two.get(fieldName);
        return reversed ? -compare(attr1, attr2) : compare(attr1, attr2);
    }

    /**
     * @return -1 if date1 < date2; 1 if date1 > date2; 0 if date1 == date2
     */
    public static int compare(Date date1, Date date2) {
        long diff = date1.getTime() - date2.getTime();
        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }

    public static int compare(Calendar c1, Calendar c2) {
        return compare(c1.getTime(), c2.getTime());
    }

    public static int compare(Object attr1, Object attr2) {
        if (attr1 == null) {
            // Nulls sort last: null against a value gives 1, a value against null gives -1, and
            // two nulls give 0.
            return attr2 == null ? 0 : 1;
        } else if (attr2 == null) {
            return -1;
        } else if (attr1.getClass() != attr2.getClass()) {
            // Values of different runtime classes, such as an Integer and a Float, throw instead
            // of comparing.
            throw new RuntimeException("Comparing different kinds of objects");
        } else if (attr1.equals(attr2)) {
            return 0;
        } else if (attr1 instanceof Integer) {
            return ((Integer) attr1).compareTo((Integer) attr2);
        } else if (attr1 instanceof Float) {
            return ((Float) attr1) < ((Float) attr2) ? -1 : 1;
        } else if (attr1 instanceof Date) {
            return compare((Date) attr1, (Date) attr2);
        } else if (attr1 instanceof Calendar) {
            return compare((Calendar) attr1, (Calendar) attr2);
        } else {
            // Remaining types compare by lowercased toString, so "Apple" and "apple" come out
            // equal.
            return attr1.toString().toLowerCase().compareTo(attr2.toString().toLowerCase());
        }
    }
}
