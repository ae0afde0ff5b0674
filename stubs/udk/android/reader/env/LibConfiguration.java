// Stand-in for the PDF engine's udk.android.reader.env.LibConfiguration (proprietary engine, not served):
// the library-wide switches that the viewer sets and the engine files read.
package udk.android.reader.env;

public class LibConfiguration {
    // set by the viewer
    public static boolean USE_MEDIA_CONTROL_TOOLBAR = false;
    public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_OPTION = false;
    public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = false;
    public static boolean USE_DEFAULT_LINK_ACTION = true;

    // features
    public static boolean USE_LINK = true;
    public static boolean USE_ANNOTATION_HANDLE = false;
    public static boolean USE_FORM = false;
    public static boolean USE_ANNOTATION_TAPPED_EFFECT_ADVANCED = false;
    public static boolean USE_SMART_NAVIGATION = false;
    public static boolean USE_TEXTSELECTION = true;
    public static boolean USE_TEXTSELECTION_MAGNIFIER = false;
    public static boolean USE_IMAGESELECTION = false;
    public static boolean USE_COLUMNFIT = false;
    public static boolean USE_SCRAP = false;
    public static boolean USE_EBOOK_DEFAULT_FRAMEWORK = true;
    public static boolean ENABLE_USERACTION_DOUBLETAP = true;
    public static boolean LONGPRESSABLE_FROM_SELECTED_ANNOTATION = false;
    public static boolean LONGPRESS_WITH_RAW_EVENT = false;
    public static boolean COLUMN_FITTING_WITH_ROTATION = false;
    public static boolean DOUBLE_PAGE_COVER_EXISTS = true;

    // paging
    public static boolean EBOOK_MODE_PAGING_WITH_FLING = true;
    public static boolean EBOOK_MODE_PAGE_FOLDING_WITH_USER_INTERACTION = false;
    public static boolean EBOOK_MODE_FULLPAGE_INTERACTION = false;
    public static boolean NOSCROLL_MODE_PAGING_WITH_FLING = true;
    public static float PAGE_FOLDING_ACTIVATE_AREA_PERCENT = 0.2f;
    public static float PAGE_FOLDING_ACTIVATE_TOLERANCE = 500f;

    // sizes and timing
    public static int SIZE_PX_CURSOR = 40;
    public static float SMART_INTERACTION_RATIO = 0.2f;
    public static long PROHIBIT_USER_INTERACTION_TIMEOUT = 3000;
    public static float COLUMN_FITTING_PADDING = 10f;
    public static float DIP_ACCEPT_DISTANCE_HIT_ANNOTATION = 20f;
}
