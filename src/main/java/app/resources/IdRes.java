/*
 * Holds the view ids that the activities look up with getView and findViewById, and that
 * SocialActivity compares against a clicked child view's id. Every field is public static but not
 * final, so none is a compile-time constant. That means none can label a switch case, and
 * SocialActivity compares them with == in an if chain instead.
 */
package app.resources;

import app.R;

public final class IdRes {
  public static int appNameView = 2131361904;

  public static int avatarView = 2131362237;

  public static int cancelButton = 2131362503;

  public static int canceledNoticeView = 2131362065;

  public static int copyLinkButton = 2131361885;

  public static int copyrightView = 2131362041;

  public static int cpuView = 2131362044;

  public static int currentIndexView = 2131362046;

  public static int deviceView = 2131362659;

  public static int emailView = 2131362114;

  public static int emptyView = 2131362116;

  public static int expiryView = 2131362183;

  public static int listView = 2131362297;

  public static int openUrlButton = 2131362520;

  public static int pagerView = 2131362488;

  public static int payButton = 2131362481;

  public static int payOptionsView = 2131361963;

  public static int photoView = 2131362259;

  public static int tabLayoutView = 2131362663;

  public static int totalCountView = 2131362260;

  public static int titleView = 2131362705;

  public static int toolbarView = 2131362706;

  public static int containerView = 2131362031;

  public static int descriptionView = 2131362090;

  public static int iconView = 2131362239;

  public static int logoView = 2131362240;

  public static int nameView = 2131362241;

  public static int statusView = 2131362515;

  public static int versionView = 2131362743;

  /**
   * These two take their values from R.id when IdRes is first initialized, not from literals like
   * the fields above.
   */
  public static int threadNumberInput = R.id.threadNumberInput;

  public static int threadNumberText = R.id.threadNumberText;
}
