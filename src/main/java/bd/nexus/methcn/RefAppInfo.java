package bd.nexus.methcn;

/**
 * Various program information accessible around the program.
 * <p>Obtain the singleton instance through {@link #getInstance()}.
 *
 * @see RefGuiMain
 */
class RefAppInfo {

    /** Product name string. */
    static final String PRODUCT_NAME = "Methylation CN Reference Builder";

    /** Product code string. */
    static final String PRODUCT_CODE = "MethCnRefBuilder";

    /** Product version string. */
    static final String PRODUCT_VERSION = "1.0";

    /** Copyright date. */
    static final String COPYRIGHT_DATE = "2021";

    /** Value used when the package has no implementation version to take the build number from. */
    private static final int DEVELOPMENT_BUILD_NUMBER = 999999;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static RefAppInfo instance;

    /** @see #getInstance() */
    static synchronized RefAppInfo getInstance() {
        if (instance == null) {
            instance = new RefAppInfo();
        }
        return instance;
    }

    /** Build number. */
    private final int buildNumber;

    /** @see #getInstance() */
    private RefAppInfo() {
        // Present only when the package manifest supplies it; without one, the development build
        // number is used.
        String implementationVersion = RefGuiMain.class.getPackage().getImplementationVersion();
        // A version that is not a plain integer throws NumberFormatException from the constructor.
        buildNumber = (implementationVersion == null)
                ? DEVELOPMENT_BUILD_NUMBER
                : Integer.parseInt(implementationVersion);
    }

    /** Returns {@link #buildNumber}. */
    int getBuildNumber() {
        return buildNumber;
    }

}
