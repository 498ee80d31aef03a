/*
 * Holds the layout ids that activities pass to setContentView, that ImageFragment inflates for
 * each page, and that list views use for each row they add. As with the view ids, the fields are
 * static but not final, so each use reads the field's current value at run time.
 */
package app.resources;

public final class LayoutRes {
  public static int aboutLayout = 2131558436;

  public static int imageViewerLayout = 2131558440;

  public static int orderDetailLayout = 2131558446;

  public static int orderItemLayout = 2131558438;

  public static int orderListLayout = 2131558437;

  public static int photoItemLayout = 2131558441;

  public static int socialItemLayout = 2131558443;

  public static int socialLayout = 2131558442;

  public static int dialogLayout = 2131558444;

  public static int listItemLayout = 2131558445;

  public static int orderPayLayout = 2131558447;

  public static int payMethodItemLayout = 2131558448;

  public static int settingsLayout = 2131558449;

  public static int signInLayout = 2131558450;

  public static int subtitleLayout = 2131558451;

  public static int subtitleItemLayout = 2131558452;

  public static int webLayout = 2131558453;
}
