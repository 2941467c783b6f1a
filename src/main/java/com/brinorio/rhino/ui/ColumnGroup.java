/*
 * An item group kind adding nothing beyond ItemGroup.
 */
package com.brinorio.rhino.ui;

public class ColumnGroup extends ItemGroup {
}
