/*
 * Gathers integer resource ids in one abstract holder: three are set from literal values when the
 * class initializes, and the rest are copied from the library's R class.
 */
package app.main;

import fr.belrebex.jimi.lib.R;

public abstract class ResourceIds
{
  /**
   * Blank finals, so Java requires each one to be assigned exactly once in the static block below.
   */
  public static final int firstResourceId;
  public static final int secondResourceId;
  public static final int thirdResourceId;

  /**
   * Assigned here rather than inline, so these are not compile-time constants.
   */
  static
  {
    firstResourceId = 2131296393;
    secondResourceId = 2131296497;
    thirdResourceId = 2131296553;
  }
  public static final int promo_fbdiamond = R.id.promo_fbdiamond;
  public static final int promo_mobifive = R.id.promo_mobifive;
  public static final int promo_mobilive = R.id.promo_mobilive;
  public static final int promo_mobirate = R.id.promo_mobirate;
  public static final int promo_mobishare = R.id.promo_mobishare;
  public static final int promo_sdupgrade = R.id.promo_sdupgrade;
  public static final int textDialogText = R.id.textDialogText;
  /**
   * Unlike the entries above, this one comes from R.string rather than R.id.
   */
  public static final int promo_toast = R.string.promo_toast;
}
