/*
 * Holds style and theme ids as plain int fields in one flat class, next to the view and layout id
 * holders. The fields are public static and not final, so they are read at run time instead of
 * being inlined as constants. Any code in the app can also reassign them.
 */
package app.resources;

public final class StyleRes {
  public static int appTheme = 2131886623;

  public static int appThemeDark = 2131886624;

  public static int bottomSheetTheme = 2131886625;

  public static int buttonPrimary = 2131886626;

  public static int buttonSecondary = 2131886627;

  public static int buttonStyle = 2131886628;

  public static int cardStyle = 2131886630;

  public static int checkboxStyle = 2131886631;

  public static int dialogTheme = 2131886632;

  public static int inputStyle = 2131886633;

  public static int listDividerStyle = 2131886634;

  public static int listItemStyle = 2131886635;

  public static int popupMenuStyle = 2131886640;

  public static int progressStyle = 2131886643;

  public static int switchStyle = 2131886644;

  public static int tabTextStyle = 2131886645;

  public static int textBody = 2131886646;

  public static int textCaption = 2131886647;

  public static int textSmall = 2131886649;

  public static int textSubtitle = 2131886650;

  public static int textTitle = 2131886651;

  public static int toolbarStyle = 2131886652;

  public static int transparentTheme = 2131886653;
}
