/*
 * The item for a text-input element; ViewItem supplies all its attributes.
 */
package com.brinorio.rhino.ui;

public class TextInputItem extends ViewItem {
}
