package evnedor.commons.core.enums;

/**
 * The brand an app is built as. It travels as its ordinal. A skin with a parent is a brand of the
 * parent's app: clips go to the parent's app when the phone has it.
 */
public enum Skin {

  CLIP_ESCOLA(null, "evnedor.clipescola", false, false),
  EVNEDOR(CLIP_ESCOLA, "evnedor.android", true, false),
  EVNEDOR_TESTER(null, "evnedor.android.tester", true, true);

  private final Skin parent;
  private final String packageName;
  private final boolean evneDor;
  private final boolean testerApp;

  Skin(Skin parent, String packageName, boolean evneDor, boolean testerApp) {
    this.parent = parent;
    this.packageName = packageName;
    this.evneDor = evneDor;
    this.testerApp = testerApp;
  }

  public Skin getParent() {
    return parent;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * Whether the app uses the EvneDor servers rather than the ClipCampus ones.
   */
  public boolean isEvneDor() {
    return evneDor;
  }

  /**
   * A test build receives clips whatever else the phone has installed.
   */
  public boolean isTesterApp() {
    return testerApp;
  }

  /**
   * The skin with this ordinal, or null for any other value.
   */
  public static Skin get(int value) {
    for (Skin skin : values()) {
      if (skin.ordinal() == value) return skin;
    }
    return null;
  }
}
