/*
 * A view item kind that adds nothing beyond ViewItem.
 */
package com.brinorio.rhino.ui;

public class GpsItem extends ViewItem {
}
