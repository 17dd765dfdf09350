/**
 * Global settings held in mutable static fields that other classes read and write directly; the
 * defaults are set here, and nothing in this class checks or stores them.
 */
final class Config {

    public static boolean testMode = false;

    public static boolean logEnabled = false;

    public static boolean musicOn = true;

    /**
     * screenMode and keyMode are package-private, unlike the other settings, so only classes in
     * the same package can change them.
     */
    static int screenMode = 2;

    static int keyMode = 2;

    public static boolean fullScreen = false;

    public static int languageId = 0;

    public static boolean vibrate = true;

    public static boolean sfxOn = true;

    public static boolean trialMode = false;

    public static boolean cheatsEnabled = false;

    public static boolean showAds = true;

    public static int difficulty = 2;

    public static boolean demoMode = false;

    public static boolean hintsOn = true;

    public static boolean autoSave = true;

    public static boolean debugDraw = false;

    public static boolean networkOn = false;

    public static boolean offline = false;

    public static boolean rankingOn = true;

    public static boolean tutorialOn = true;

    public static boolean premium = false;

    public static boolean beta = false;

    
    public static String urlTemplateGame = "URL-TEMPLATE-GAME-XXX";

    public static String urlOperator = "URL-OPERATOR-XXX";

    public static String urlPt = "URL-PT-XXX";

    public static String igpPromos = "IGP-PROMOS-XXX";

    public static String igpWn = "IGP-WN-XXX";

    public static String igpBs = "IGP-BS-XXX";

    public static String igpCategories = "IGP-CATEGORIES-XXX";

    public static String igpVersion = "IGP-VERSION-XXX";

    public static String urlOrange = "URL-ORANGE-XXX";


}
