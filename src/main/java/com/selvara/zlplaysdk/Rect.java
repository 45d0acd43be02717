/*
 * Edge coordinates used as the source rectangle in ZLPLAY_SetDisplayRegion.
 */
package com.selvara.zlplaysdk;

public class Rect {
public int nLeft;

public int nRight;

public int nTop;

public int nBottom;
}
