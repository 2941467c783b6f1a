/*
 * An item kind adding no members, so it behaves exactly as ViewItem.
 */
package com.brinorio.rhino.ui;

public class ViewPictureItem extends ViewItem {
}
