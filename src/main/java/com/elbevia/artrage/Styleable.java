/*
 * Holds fixed attribute id arrays for reading styled attributes; an entry's position in an array
 * is its index in the TypedArray that obtainStyledAttributes returns.
 */
package com.elbevia.artrage;

import com.elbevia.artrage.playstore.R;

// Attribute id arrays used when reading styled attributes. App attributes come from res/values/attrs.xml;
// public.xml fixes their ids so each array stays in ascending order.
public final class Styleable {
  /**
   * alpha is read at index 2, after the two numeric ids.
   */
  public static final int[] colorStateListItemAttrs = {16843173, 16843551, R.attr.alpha};
  public static final int[] coordinatorLayoutAttrs = {R.attr.keylines, R.attr.statusBarBackground};
  /**
   * The numeric id comes first, so layout_anchor is read at index 1 and layout_keyline at index 6.
   */
  public static final int[] coordinatorLayoutParamsAttrs = {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
  public static final int[] customAttrPair = {R.attr.checked, R.attr.selected};
  /**
   * customSeekBarAttrs below repeats the first four entries; only this array also carries width,
   * at index 4.
   */
  public static final int[] customAttrs = {R.attr.disableBar, R.attr.noBackground, R.attr.progress, R.attr.title, R.attr.width};
  public static final int[] fontFamilyAttrs = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
  /**
   * The five numeric ids take indices 0 to 4, so R.attr.font is read at index 5 and ttcIndex at
   * index 9.
   */
  public static final int[] fontFamilyFontAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings,
    R.attr.fontWeight, R.attr.ttcIndex};
  public static final int[] gradientColorAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
    16844048, 16844049, 16844050, 16844051};
  public static final int[] gradientColorItemAttrs = {16843173, 16844052};
  /**
   * Holds the same ids in the same order as touchListViewAttrs.
   */
  public static final int[] extraCustomAttrs = {R.attr.dragndrop_background, R.attr.expanded_height, R.attr.grabber, R.attr.normal_height, R.attr.remove_mode};
  // CustomSeekBar: disableBar, noBackground, progress, title
  public static final int[] customSeekBarAttrs = {R.attr.disableBar, R.attr.noBackground, R.attr.progress, R.attr.title};
  // CustomCheckbox: title
  public static final int[] customCheckboxAttrs = {R.attr.title};
  // TouchListView: dragndrop_background, expanded_height, grabber, normal_height, remove_mode
  public static final int[] touchListViewAttrs = {R.attr.dragndrop_background, R.attr.expanded_height, R.attr.grabber, R.attr.normal_height, R.attr.remove_mode};
}
