/*
 * The item for a dropdown element; ViewItem supplies all its attributes.
 */
package com.brinorio.rhino.ui;

public class SingleChoiceDropdownItem extends ViewItem {
}
