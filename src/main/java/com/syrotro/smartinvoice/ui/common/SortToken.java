/*
 * Three name strings that default to empty, so reads see null only after reassignment.
 */
package com.syrotro.smartinvoice.ui.common;

public class SortToken {

	public String simpleSpell = "";

	public String wholeSpell = "";

	public String chName = "";

}
