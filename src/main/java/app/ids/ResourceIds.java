package app.ids;

public abstract class ResourceIds
{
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
}
