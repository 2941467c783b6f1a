/*
 * The item for a radio element; ViewItem supplies all its attributes.
 */
package com.brinorio.rhino.ui;

public class SingleChoiceRadioItem extends ViewItem {
}
