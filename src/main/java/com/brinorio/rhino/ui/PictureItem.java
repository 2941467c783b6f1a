/*
 * The item for a capture-photo element; ViewItem supplies all its attributes.
 */
package com.brinorio.rhino.ui;

public class PictureItem extends ViewItem {
}
