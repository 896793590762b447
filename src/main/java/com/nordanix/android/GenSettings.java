/*
 * Holds fixed build settings as static constants: string property names, matching on/off flags,
 * and a set of parallel tables that describe downloadable resource files. The tables share one row
 * order of twelve entries: HVGA, WVGA and DVGA, then each of those three again with ATITC, DXTC
 * and PVRTC. Because of this, SPECIAL_PRIMARY_URL_KEYS, SPECIAL_FILE_URL_KEYS,
 * NATIVE_BUILD_VARIANTS, SPECIAL_RES_FILENAME_ARRAY and SPECIAL_RES_FILESIZE_ARRAY all line up by
 * index. Within a row, filenames and sizes also line up entry for entry. Several checksum, length
 * and library tables are null, and nothing here is computed at run time.
 */
package com.nordanix.android;

/**
 * Has only static final members and no methods, so every value is fixed at compile time and
 * reading one needs no instance.
 */
public class GenSettings
{
	/**
	 * There are 22 property names, and each begins with the same prefix. Each name shares its
	 * suffix with a boolean flag declared below, written as mixed-case hyphenated words where the
	 * flag uses upper-case underscores, for example PROP_ADS_ENABLED with ADS_ENABLED. Adding or
	 * renaming a setting therefore means editing both lists.
	 */
	public static final String	PROP_DEMO                    = "Glu-Demo";
	public static final String	PROP_DEMO_ENABLED            = "Glu-Demo-Enabled";
	public static final String	PROP_ADMARVEL                = "Glu-Admarvel";
	public static final String	PROP_ADSENSE                 = "Glu-Adsense";	
	public static final String	PROP_BANGO_ENABLED           = "Glu-Bango-Enabled";
	public static final String	PROP_BOKU_ENABLED            = "Glu-Boku-Enabled";
	public static final String	PROP_MARKET_ENABLED          = "Glu-Market-Enabled";
	public static final String	PROP_PAYPAL_ENABLED          = "Glu-Paypal-Enabled";
	/**
	 * These five build-selection names sit together, and their flags below are all false.
	 */
	public static final String  PROP_ATT_BUILD               = "Glu-Att-Build";
	public static final String  PROP_SPRINT_BUILD            = "Glu-Sprint-Build";
	public static final String  PROP_VERIZON_BUILD           = "Glu-Verizon-Build";
	public static final String  PROP_TMOBILE_BUILD           = "Glu-Tmobile-Build";
	public static final String  PROP_TELUS_BUILD             = "Glu-Telus-Build";
	public static final String  PROP_VERIZON_IAP_ENABLED     = "Glu-Verizon-Iap-Enabled";	
	public static final String  PROP_VODAFONE_IAP_ENABLED    = "Glu-Vodafone-Iap-Enabled";
	public static final String  PROP_TEST_IAP_ENABLED        = "Glu-Test-Iap-Enabled";
	public static final String	PROP_OPENFEINT               = "Glu-Openfeint";	
	public static final String	PROP_ADS_ENABLED             = "Glu-Ads-Enabled";
	public static final String	PROP_ONLINE_PLAY_DISABLED    = "Glu-Online-Play-Disabled";
	public static final String	PROP_TAPJOY_ENABLED          = "Glu-Tapjoy-Enabled";
	public static final String  PROP_TEST_TAPJOY_ENABLED     = "Glu-Test-Tapjoy-Enabled";
	public static final String  PROP_GUNBROS_ONLY_IS_BETA    = "Glu-Gunbros-Only-Is-Beta";
	
	/**
	 * The flags are compile-time constants, so Java copies their values into every class that
	 * reads them. After changing one, rebuild those readers too, or they keep the old value. Code
	 * inside an if on a false constant may be left out of the compiled class entirely.
	 */
	public static final boolean DEMO               = false;
	public static final boolean DEMO_ENABLED       = false;
	public static final boolean ADS_ENABLED        = false;
	/**
	 * This is the only flag set to true; the other 23 flags here are all false.
	 */
	public static final boolean ONLINE_PLAY_DISABLED = true;
	public static final boolean TAPJOY_ENABLED     = false;
	public static final boolean TEST_TAPJOY_ENABLED     = false;	
	public static final boolean ADMARVEL           = false;	
	public static final boolean ADSENSE           = false;
	public static final boolean BANGO_ENABLED      = false;
	public static final boolean BOKU_ENABLED       = false;
	public static final boolean MARKET_ENABLED     = false;
	public static final boolean PAYPAL_ENABLED     = false;
	public static final boolean ATT_BUILD          = false;
	public static final boolean SPRINT_BUILD       = false;
	public static final boolean VERIZON_BUILD      = false;
	public static final boolean TMOBILE_BUILD      = false;
	public static final boolean TELUS_BUILD        = false;
	public static final boolean VERIZON_IAP_ENABLED = false;	
	public static final boolean VODAFONE_IAP_ENABLED = false;	
	public static final boolean TEST_IAP_ENABLED   = false;		
	/**
	 * PUSH_ENABLED and DEBUG, below, have no matching property-name string above; every other flag
	 * has one.
	 */
	public static final boolean PUSH_ENABLED       = false;
	public static final boolean OPENFEINT          = false;
	public static final boolean DEBUG              = false;
	public static final boolean GUNBROS_ONLY_IS_BETA = false;
	
    /**
     * There are twelve property keys, one per row of the shared row order. The bare HVGA, WVGA and
     * DVGA keys sit at 0-2, then the same three with ATITC at 3-5, DXTC at 6-8 and PVRTC at 9-11.
     * For example, index 7 is the WVGA-DXTC key, which matches row 7 of the filename and size
     * tables. The trailing comma after the last entry adds no element.
     */
    public static final String[] SPECIAL_PRIMARY_URL_KEYS = new String[]
	{

		"Glu-Primary-File-URL-HVGA",
		"Glu-Primary-File-URL-WVGA",
		"Glu-Primary-File-URL-DVGA",
		"Glu-Primary-File-URL-HVGA-ATITC", 
		"Glu-Primary-File-URL-WVGA-ATITC", 
		"Glu-Primary-File-URL-DVGA-ATITC", 
		"Glu-Primary-File-URL-HVGA-DXTC", 
		"Glu-Primary-File-URL-WVGA-DXTC", 
		"Glu-Primary-File-URL-DVGA-DXTC",
		"Glu-Primary-File-URL-HVGA-PVRTC", 
		"Glu-Primary-File-URL-WVGA-PVRTC", 
		"Glu-Primary-File-URL-DVGA-PVRTC",
		 
    };	
    
    /**
     * Uses the same twelve-entry order as SPECIAL_PRIMARY_URL_KEYS and differs only in the word
     * Special in place of Primary, so index i of the two arrays names the same resolution and
     * texture format.
     */
    public static final String[] SPECIAL_FILE_URL_KEYS = new String[]
	{
		"Glu-Special-File-URL-HVGA",
		"Glu-Special-File-URL-WVGA",
		"Glu-Special-File-URL-DVGA",
		"Glu-Special-File-URL-HVGA-ATITC", 
		"Glu-Special-File-URL-WVGA-ATITC", 
		"Glu-Special-File-URL-DVGA-ATITC", 
		"Glu-Special-File-URL-HVGA-DXTC", 
		"Glu-Special-File-URL-WVGA-DXTC", 
		"Glu-Special-File-URL-DVGA-DXTC",
		"Glu-Special-File-URL-HVGA-PVRTC", 
		"Glu-Special-File-URL-WVGA-PVRTC", 
		"Glu-Special-File-URL-DVGA-PVRTC",
		 
    };
    
	/**
	 * The value at index i equals i % 3, which is the resolution column of the shared row order: 0
	 * for HVGA rows, 1 for WVGA and 2 for DVGA, whatever the texture suffix. For example, index 10
	 * (WVGA-PVRTC) gives 10 % 3 = 1, the same as index 1 (WVGA). Adding a row to the key arrays
	 * means adding an entry here too, or indexing by that row runs past the end.
	 */
	public static final int  NATIVE_BUILD_VARIANTS[] =
	{
		0,// 0 - no build variant
		1,// 1 - variant 1
		2,// 2 - variant 2
		0,// 3 - no build variant
		1,// 4 - variant 1
		2,// 5 - variant 2
		0,// 6 - no build variant
		1,// 7 - variant 1
		2,// 8 - variant 2
		0,// 9 - no build variant
		1,//10 - variant 1
		2,//11 - variant 2
	};

	/**
	 * This is null rather than an empty array, so any reader must test for null first; indexing it
	 * or reading its length throws NullPointerException. The same holds for
	 * SPECIAL_PRIMARY_LENGTHS below.
	 */
	public static final long SPECIAL_PRIMARY_CHECKSUMS[] = null;
	
	public static final long SPECIAL_PRIMARY_LENGTHS[] = null;
	
	/**
	 * Holds twelve rows in the shared order, each listing the files for that resolution. The
	 * ATITC, DXTC and PVRTC rows repeat their base row's names exactly, so rows 0, 3, 6 and 9 are
	 * identical, as are rows 1, 4, 7 and 10, and rows 2, 5, 8 and 11. HVGA and DVGA rows have 19
	 * names: ten .big packs, one packTOC .dat, seven .mp3 and one .3gp. WVGA rows have 21 names
	 * because they add pack10 and pack11, placed after pack0_core in string sort order. DVGA rows
	 * use the xga file suffix.
	 */
	public static final String SPECIAL_RES_FILENAME_ARRAY[][] =
    {
    // HVGA
    {
        "pack0_core_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // WVGA
    {
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // DVGA
    {
        "pack0_core_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // HVGA-ATITC
    {
        "pack0_core_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // WVGA-ATITC
    {
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // DVGA-ATITC
    {
        "pack0_core_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // HVGA-DXTC
    {
        "pack0_core_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // WVGA-DXTC
    {
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // DVGA-DXTC
    {
        "pack0_core_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // HVGA-PVRTC
    {
        "pack0_core_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // WVGA-PVRTC
    {
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    // DVGA-PVRTC
    {
        "pack0_core_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "Gman_intro.3gp",
    },

    };

    /**
     * These sizes run parallel to SPECIAL_RES_FILENAME_ARRAY: entry [r][j] belongs to the file at
     * [r][j]. Each row therefore has the same length as its filename row (19, or 21 for WVGA
     * rows), and any edit to one table needs the same edit to the other. For example, [1][12] is
     * 391 for packTOC_wvga.dat and [0][10] is 325 for packTOC_hvga.dat. The last eight entries of
     * every row are equal, because every row lists the same audio and video files.
     */
    public static final int SPECIAL_RES_FILESIZE_ARRAY[][] =
    {

            // HVGA
            {
                11024401,
                14220501,
                4702070,
                829384,
                3361652,
                9388390,
                4166417,
                8165036,
                5451192,
                6597822,
                325,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // WVGA
            {
                18703841,
                972974,
                1618910,
                16915489,
                4794532,
                1616336,
                15754284,
                10160333,
                4579877,
                8247827,
                6477159,
                7326124,
                391,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // DVGA
            {
                18965889,
                16915155,
                4962530,
                2354058,
                15753985,
                10159987,
                4579860,
                8357346,
                6477128,
                7483070,
                315,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // HVGA-ATITC
            {
                11024401,
                14220501,
                4702070,
                829384,
                3361652,
                9388390,
                4166417,
                8165036,
                5451192,
                6597822,
                325,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // WVGA-ATITC
            {
                18703841,
                972974,
                1618910,
                16915489,
                4794532,
                1616336,
                15754284,
                10160333,
                4579877,
                8247827,
                6477159,
                7326124,
                391,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // DVGA-ATITC
            {
                18965889,
                16915155,
                4962530,
                2354058,
                15753985,
                10159987,
                4579860,
                8357346,
                6477128,
                7483070,
                315,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // HVGA-DXTC
            {
                11024401,
                14220501,
                4702070,
                829384,
                3361652,
                9388390,
                4166417,
                8165036,
                5451192,
                6597822,
                325,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // WVGA-DXTC
            {
                18703841,
                972974,
                1618910,
                16915489,
                4794532,
                1616336,
                15754284,
                10160333,
                4579877,
                8247827,
                6477159,
                7326124,
                391,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // DVGA-DXTC
            {
                18965889,
                16915155,
                4962530,
                2354058,
                15753985,
                10159987,
                4579860,
                8357346,
                6477128,
                7483070,
                315,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // HVGA-PVRTC
            {
                11024401,
                14220501,
                4702070,
                829384,
                3361652,
                9388390,
                4166417,
                8165036,
                5451192,
                6597822,
                325,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // WVGA-PVRTC
            {
                18703841,
                972974,
                1618910,
                16915489,
                4794532,
                1616336,
                15754284,
                10160333,
                4579877,
                8247827,
                6477159,
                7326124,
                391,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

            // DVGA-PVRTC
            {
                18965889,
                16915155,
                4962530,
                2354058,
                15753985,
                10159987,
                4579860,
                8357346,
                6477128,
                7483070,
                315,
                2224065,
                1788656,
                1852290,
                1516878,
                1870471,
                1758249,
                2095488, 
                1160768,
            },

    };

    /**
     * This is null, like the two tables below, so test it for null before use, as with
     * SPECIAL_PRIMARY_CHECKSUMS.
     */
    public static final String[] LIBRARY_ARRAY = null;

    /**
     * It is typed long[] like SPECIAL_PRIMARY_CHECKSUMS but is also null, so reading its length
     * throws rather than returning zero.
     */
    public static final long[] CHECKSUM_ARRAY = null;

    public static final long[] FILE_LENGTH_ARRAY = null;
};
