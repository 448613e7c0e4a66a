package com.elbevia.artrage;

// Attribute id arrays used when reading styled attributes.
public final class Styleable {
  /**
   * Each array is in ascending order. Indices into the values read with an array follow the
   * positions here, so reordering an array changes what each index means.
   */
  public static final int[] colorStateListItemAttrs = {16843173, 16843551, 2130903040};
  public static final int[] coordinatorLayoutAttrs = {2130903057, 2130903069};
  public static final int[] coordinatorLayoutParamsAttrs = {16842931, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063};
  public static final int[] customAttrPair = {2130903041, 2130903068};
  public static final int[] customAttrs = {2130903043, 2130903064, 2130903066, 2130903070, 2130903072};
  public static final int[] fontFamilyAttrs = {2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052};
  public static final int[] fontFamilyFontAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903046, 2130903053, 2130903054,
    2130903055, 2130903071};
  public static final int[] gradientColorAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
    16844048, 16844049, 16844050, 16844051};
  public static final int[] gradientColorItemAttrs = {16843173, 16844052};
  public static final int[] extraCustomAttrs = {2130903044, 2130903045, 2130903056, 2130903065, 2130903067};
}
