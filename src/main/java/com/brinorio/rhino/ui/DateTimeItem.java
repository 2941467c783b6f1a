/*
 * A view item kind with no members of its own.
 */
package com.brinorio.rhino.ui;

public class DateTimeItem extends ViewItem {
}
