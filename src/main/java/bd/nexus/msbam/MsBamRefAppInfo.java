package bd.nexus.msbam;

/**
 * Manages specific information about an MsBamRefBuilder application product.
 */
class MsBamRefAppInfo {
    static final String PRODUCT_NAME = "MultiScale Reference Builder";
    static final String PRODUCT_CODE = "MsBamRefBuilder";
    static final String PRODUCT_VERSION = "5.0";
    static final String COPYRIGHT = "&copy; 2022 Example Labs. All Rights Reserved.";

    // build number used when the package has no implementation version
    private static final int DEVELOPMENT_BUILD_NUMBER = 999999;

    /**
     * Access is guarded by the synchronized getInstance.
     */
    private static MsBamRefAppInfo instance;

    private final int buildNumber;

    // Lazily created singleton, synchronized for thread-safety:
    static synchronized MsBamRefAppInfo getInstance() {
        if (instance == null) {
            instance = new MsBamRefAppInfo();
        }
        return instance;
    }

    private MsBamRefAppInfo() {
        String implementationVersion = MsBamRefBuilder.class.getPackage().getImplementationVersion();
        // A missing implementation version gives the development build number. A non-integer
        // version string makes parseInt throw NumberFormatException.
        buildNumber = implementationVersion == null
                ? DEVELOPMENT_BUILD_NUMBER
                : Integer.parseInt(implementationVersion);
    }

    int getBuildNumber() {
        return buildNumber;
    }
}
