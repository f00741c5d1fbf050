/**
 * Constant lookup tables.
 */
public interface ConstantTables {

    String[] SUPPORTED_LOCALES = {"en"};

    /**
     * Six entries, as many as PALETTE_ENTRIES has rows and SEQUENCE_LIMITS has entries.
     */
    int[] DIRECTION_OFFSETS = {0, 1, -1, 1, -2, 0};

    /**
     * Each row holds four ints; the last two rows have zeros in their first three columns.
     */
    int[][] PALETTE_ENTRIES = {
        {30,  86, 100, 6002993},
        {36,  90, 100, 9423440},
        { 8,  40,  60, 14463862},
        {20,  20,  80, 4292656},
        { 0,   0,   0, 5275859},
        { 0,   0,   0, 2447128}
    };

    /**
     * Only the final entry is negative.
     */
    int[] SEQUENCE_LIMITS = {17, 8, 9, 7, 7, -1};

    /**
     * Pairs whose first values strictly decrease from 3978 to 200; the last pair's second value is
     * 0.
     */
    int[][] LEVEL_THRESHOLDS = {
        {3978, 12}, {3680, 13}, {3300, 14}, {2770, 20},
        {2600, 22}, {2500, 24}, {2400, 26}, {2300, 28},
        {2200, 30}, {2100, 34}, {2000, 36}, {1900, 39},
        {1800, 44}, {200,   0}
    };

    /**
     * Five ints.
     */
    int[] COLOR_CODES = {
        4748466, 14479095, 4351924, 13095905, 2514612
    };
}
