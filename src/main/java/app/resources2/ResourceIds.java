/*
 * Holds fixed tables of integer ids as public static int arrays, plus int constants that give
 * positions within those arrays, all reached through the class without an instance. A position
 * constant belongs to the one array whose name it repeats before _INDEX_ (or before
 * _SIZE_n_INDEX_), as in ATTRS_010100B3_7F040474[ATTRS_010100B3_7F040474_INDEX_34]. There are no
 * methods and no state beyond these fields, so no call order applies; the arrays are built once,
 * in the order written, when the class is initialized. The values fall in two bands, one starting
 * at 16842752 (0x01010000) and one at 2130968576 (0x7F040000), and wherever an array here mixes
 * both bands its lower-band values come first.
 */
package app.resources2;

/**
 * Styled attribute arrays and the indices of their entries. Each array is named
 * after the hex ids of its first and last attribute.
 */
public abstract class ResourceIds {

    /**
     * The value of each _INDEX_n constant in this class equals n, so the constant adds only the
     * tie to one named array. Because these are compile-time constant ints, the compiler copies
     * the value into each class that reads it. A changed value reaches those readers only after
     * they are recompiled as well. The constants are interleaved across arrays, and since none
     * depends on another, their order in the file has no effect.
     */
    public static final int ATTRS_0101011F_7F04039B_INDEX_3 = 3;

    /**
     * ATTRS_01010034_7F040444 has 42 entries (9 + 8 + 8 + 8 + 8 + 1 across its rows), so valid
     * positions run from 0 to 41. Counting along the rows, position 31 holds 2130968769.
     */
    public static final int ATTRS_01010034_7F040444_INDEX_31 = 31;

    /**
     * ATTRS_0101000E_7F04048D has 17 entries (8 + 8 + 1), so positions 0 to 16 are valid. Position
     * 8, the first value of the second row, is 2130969054.
     */
    public static final int ATTRS_0101000E_7F04048D_INDEX_8 = 8;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_11 = 11;

    /**
     * Position 34 is the last slot of ATTRS_010100B3_7F040474, which has 35 entries (four rows of
     * 8 plus 3). It holds 2130969716, and 2130969716 − 2130968576 = 1140 = 0x474, which is the
     * last id in the array's name.
     */
    public static final int ATTRS_010100B3_7F040474_INDEX_34 = 34;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_30 = 30;

    public static final int ATTRS_0101011F_7F04039B_INDEX_4 = 4;

    public static final int ATTRS_01010034_7F040444_INDEX_32 = 32;

    public static final int ATTRS_0101000E_7F04048D_INDEX_9 = 9;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_12 = 12;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_31 = 31;

    public static final int ATTRS_0101011F_7F04039B_INDEX_5 = 5;

    public static final int ATTRS_01010034_7F040444_INDEX_33 = 33;

    public static final int ATTRS_0101000E_7F04048D_INDEX_10 = 10;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_13 = 13;

    /**
     * ATTRS_7F0402AB_7F04045F has five entries, and the constants for it cover each position from
     * 0 to 4. Position 0 holds 2130969259, which is 2130968576 + 683, or 0x7F0402AB in hex.
     */
    public static final int ATTRS_7F0402AB_7F04045F_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_32 = 32;

    public static final int ATTRS_0101011F_7F04039B_INDEX_6 = 6;

    public static final int ATTRS_01010034_7F040444_INDEX_34 = 34;

    public static final int ATTRS_0101000E_7F04048D_INDEX_11 = 11;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_14 = 14;

    public static final int ATTRS_7F0402AB_7F04045F_INDEX_1 = 1;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_33 = 33;

    public static final int ATTRS_0101011F_7F04039B_INDEX_7 = 7;

    public static final int ATTRS_01010034_7F040444_INDEX_35 = 35;

    public static final int ATTRS_0101000E_7F04048D_INDEX_12 = 12;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_15 = 15;

    public static final int ATTRS_7F0402AB_7F04045F_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_34 = 34;

    public static final int ATTRS_0101011F_7F04039B_INDEX_8 = 8;

    public static final int ATTRS_01010034_7F040444_INDEX_36 = 36;

    public static final int ATTRS_0101000E_7F04048D_INDEX_15 = 15;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_16 = 16;

    public static final int ATTRS_7F0402AB_7F04045F_INDEX_3 = 3;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_35 = 35;

    public static final int ATTRS_0101011F_7F04039B_INDEX_9 = 9;

    public static final int ATTRS_01010034_7F040444_INDEX_37 = 37;

    public static final int ATTRS_0101000E_7F04048D_INDEX_16 = 16;

    /**
     * This constant follows INDEX_16 for the same array; no constant names positions 17 and 18. In
     * ATTRS_010100D4_7F0403DB those two slots hold 2130969496 and 2130969499, the two values that
     * also make up ATTRS_7F040398_7F04039B. Position 19 holds 2130969562.
     */
    public static final int ATTRS_010100D4_7F0403DB_INDEX_19 = 19;

    public static final int ATTRS_7F0402AB_7F04045F_INDEX_4 = 4;

    public static final int ATTRS_01010095_7F040443_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_36 = 36;

    public static final int ATTRS_0101011F_7F04039B_INDEX_10 = 10;

    /**
     * ATTRS_01010034_7F040444 has no constant for position 38, which holds 2130969499. Position 39
     * holds 2130969506. The two remaining positions, 40 and 41, hold 2130969658 and 2130969668.
     */
    public static final int ATTRS_01010034_7F040444_INDEX_39 = 39;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_20 = 20;

    /**
     * ATTRS_7F0402E1 has a single entry, so 0 is its only valid position. Any other index throws
     * ArrayIndexOutOfBoundsException when used on it.
     */
    public static final int ATTRS_7F0402E1_INDEX_0 = 0;

    public static final int ATTRS_01010095_7F040443_INDEX_1 = 1;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_37 = 37;

    public static final int ATTRS_0101011F_7F04039B_INDEX_11 = 11;

    public static final int ATTRS_01010034_7F040444_INDEX_40 = 40;

    /**
     * ATTRS_7F040059 and ATTRS_7F040059_7F04005A are two separate arrays. Both hold 2130968665 at
     * position 0, so INDEX_0 reads the same value from either one. Position 1 exists only in the
     * two-entry array.
     */
    public static final int ATTRS_7F040059_INDEX_0 = 0;

    public static final int ATTRS_01010095_7F040443_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_38 = 38;

    public static final int ATTRS_0101011F_7F04039B_INDEX_12 = 12;

    public static final int ATTRS_01010034_7F040444_INDEX_41 = 41;

    public static final int ATTRS_7F040094_7F0403B5_INDEX_0 = 0;

    public static final int ATTRS_01010095_7F040443_INDEX_3 = 3;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_39 = 39;

    public static final int ATTRS_0101011F_7F04039B_INDEX_13 = 13;

    /**
     * ATTRS_7F04023D_7F040297 has two entries, 2130969149 and 2130969239, so this constant and
     * INDEX_1 cover the whole array.
     */
    public static final int ATTRS_7F04023D_7F040297_INDEX_0 = 0;

    /**
     * Only three constants (0 to 2) apply to ATTRS_7F040094_7F0403B5, matching its three entries.
     * The similarly named ATTRS_7F040095_7F0403B5 has seven. Its INDEX_3 to INDEX_6 used on the
     * three-entry array would throw ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_7F040094_7F0403B5_INDEX_1 = 1;

    public static final int ATTRS_01010095_7F040443_INDEX_4 = 4;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_40 = 40;

    public static final int ATTRS_0101011F_7F04039B_INDEX_14 = 14;

    /**
     * In ATTRS_7F040095_7F0403B5, position 0 holds 2130968725 and positions 5 and 6 hold
     * 2130969524 and 2130969525. The three-entry ATTRS_7F040094_7F0403B5 also holds 2130969525,
     * but at position 2. The same value sits at different positions in different arrays, so an
     * index constant is only meaningful with its own array.
     */
    public static final int ATTRS_7F040095_7F0403B5_INDEX_0 = 0;

    public static final int ATTRS_7F04023D_7F040297_INDEX_1 = 1;

    public static final int ATTRS_7F040094_7F0403B5_INDEX_2 = 2;

    public static final int ATTRS_01010095_7F040443_INDEX_5 = 5;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_41 = 41;

    public static final int ATTRS_0101011F_7F04039B_INDEX_15 = 15;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_1 = 1;

    public static final int ATTRS_7F040224_INDEX_0 = 0;

    public static final int ATTRS_01010095_7F040443_INDEX_6 = 6;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_42 = 42;

    public static final int ATTRS_0101011F_7F04039B_INDEX_16 = 16;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_2 = 2;

    /**
     * The constants for ATTRS_0101020D_7F0404AC start at 1. Positions 0 (16843277) and 5
     * (2130969376) have no constant. The array has 10 entries, so positions 0 to 9 are valid.
     */
    public static final int ATTRS_0101020D_7F0404AC_INDEX_1 = 1;

    public static final int ATTRS_01010095_7F040443_INDEX_7 = 7;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_43 = 43;

    public static final int ATTRS_0101011F_7F04039B_INDEX_17 = 17;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_3 = 3;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_2 = 2;

    /**
     * ATTRS_7F040060 has the single entry 2130968672, so position 0 is its only valid index.
     */
    public static final int ATTRS_7F040060_INDEX_0 = 0;

    public static final int ATTRS_01010095_7F040443_INDEX_8 = 8;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_44 = 44;

    public static final int ATTRS_0101011F_7F04039B_INDEX_18 = 18;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_4 = 4;

    /**
     * ATTRS_01010109_7F0401CC has three entries, 16843017, 16843264 and 2130969036. The constants
     * for positions 0 to 2 cover each of them.
     */
    public static final int ATTRS_01010109_7F0401CC_INDEX_0 = 0;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_3 = 3;

    public static final int ATTRS_01010095_7F040443_INDEX_9 = 9;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_45 = 45;

    public static final int ATTRS_0101011F_7F04039B_INDEX_19 = 19;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_5 = 5;

    public static final int ATTRS_01010109_7F0401CC_INDEX_1 = 1;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_4 = 4;

    public static final int ATTRS_01010095_7F040443_INDEX_10 = 10;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_46 = 46;

    public static final int ATTRS_0101011F_7F04039B_INDEX_20 = 20;

    public static final int ATTRS_7F040095_7F0403B5_INDEX_6 = 6;

    public static final int ATTRS_01010109_7F0401CC_INDEX_2 = 2;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_6 = 6;

    public static final int ATTRS_7F040115_7F04011F_INDEX_0 = 0;

    /**
     * ATTRS_01010095_7F040443 has 16 entries (9 + 7). Constants exist for positions 0 to 10, 12
     * and 14, but not for 11 (16844165), 13 (2130969033) or 15. Counting through the rows,
     * position 12 holds 2130969024.
     */
    public static final int ATTRS_01010095_7F040443_INDEX_12 = 12;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_47 = 47;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_7 = 7;

    public static final int ATTRS_7F040115_7F04011F_INDEX_1 = 1;

    public static final int ATTRS_01010095_7F040443_INDEX_14 = 14;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_48 = 48;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_8 = 8;

    public static final int ATTRS_7F040115_7F04011F_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_49 = 49;

    /**
     * ATTRS_7F0400B7_7F0400BA holds 2130968759 and 2130968762. Its first entry is 2130968576 +
     * 183, which is 0x7F0400B7.
     */
    public static final int ATTRS_7F0400B7_7F0400BA_INDEX_0 = 0;

    public static final int ATTRS_0101020D_7F0404AC_INDEX_9 = 9;

    public static final int ATTRS_010100B3_7F040474_INDEX_0 = 0;

    public static final int ATTRS_7F040115_7F04011F_INDEX_3 = 3;

    public static final int ATTRS_7F04043E_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_50 = 50;

    public static final int ATTRS_01010034_7F040444_INDEX_0 = 0;

    public static final int ATTRS_7F0400B7_7F0400BA_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_1 = 1;

    public static final int ATTRS_7F040115_7F04011F_INDEX_4 = 4;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_51 = 51;

    public static final int ATTRS_01010034_7F040444_INDEX_1 = 1;

    public static final int ATTRS_010101B7_7F040243_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_2 = 2;

    public static final int ATTRS_7F040115_7F04011F_INDEX_5 = 5;

    /**
     * ATTRS_0101000E_7F0403EB has 68 entries (9 + seven rows of 8 + 3), so positions 0 to 67 are
     * valid. Position 0 holds 16842766 = 16842752 + 14, which is 0x0101000E.
     */
    public static final int ATTRS_0101000E_7F0403EB_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_52 = 52;

    public static final int ATTRS_01010034_7F040444_INDEX_2 = 2;

    public static final int ATTRS_7F0400B8_7F040397_INDEX_0 = 0;

    public static final int ATTRS_010101B7_7F040243_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_3 = 3;

    public static final int ATTRS_7F040115_7F04011F_INDEX_6 = 6;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_1 = 1;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_53 = 53;

    public static final int ATTRS_01010034_7F040444_INDEX_3 = 3;

    public static final int ATTRS_7F0400B8_7F040397_INDEX_1 = 1;

    public static final int ATTRS_010101B7_7F040243_INDEX_2 = 2;

    public static final int ATTRS_010100B3_7F040474_INDEX_4 = 4;

    public static final int ATTRS_7F040115_7F04011F_INDEX_7 = 7;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_54 = 54;

    public static final int ATTRS_01010034_7F040444_INDEX_4 = 4;

    public static final int ATTRS_7F0400B8_7F040397_INDEX_2 = 2;

    public static final int ATTRS_010101B7_7F040243_INDEX_3 = 3;

    public static final int ATTRS_010100B3_7F040474_INDEX_5 = 5;

    public static final int ATTRS_7F040115_7F04011F_INDEX_8 = 8;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_3 = 3;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_55 = 55;

    public static final int ATTRS_01010034_7F040444_INDEX_5 = 5;

    public static final int ATTRS_010101B7_7F040243_INDEX_4 = 4;

    public static final int ATTRS_010100B3_7F040474_INDEX_6 = 6;

    public static final int ATTRS_7F040115_7F04011F_INDEX_9 = 9;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_4 = 4;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_56 = 56;

    public static final int ATTRS_01010034_7F040444_INDEX_6 = 6;

    public static final int ATTRS_010101B7_7F040243_INDEX_5 = 5;

    public static final int ATTRS_010100B3_7F040474_INDEX_7 = 7;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_5 = 5;

    /**
     * The constants for this array jump from 56 to 59. Positions 57 and 58 hold 2130969496 and
     * 2130969499, and position 59 holds 2130969548. The highest constant is 66. Position 67, which
     * holds the 0x7F0403EB value 2130969579, has none.
     */
    public static final int ATTRS_0101000E_7F0403EB_INDEX_59 = 59;

    public static final int ATTRS_01010034_7F040444_INDEX_7 = 7;

    public static final int ATTRS_010101B7_7F040243_INDEX_6 = 6;

    public static final int ATTRS_010100B3_7F040474_INDEX_8 = 8;

    /**
     * ATTRS_7F040109_7F0403DB has 11 entries. Its constants run from 0 to 6 and then resume at 9.
     */
    public static final int ATTRS_7F040109_7F0403DB_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_6 = 6;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_60 = 60;

    public static final int ATTRS_01010034_7F040444_INDEX_8 = 8;

    public static final int ATTRS_010101B7_7F040243_INDEX_7 = 7;

    public static final int ATTRS_010100B3_7F040474_INDEX_9 = 9;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_1 = 1;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_7 = 7;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_61 = 61;

    public static final int ATTRS_01010034_7F040444_INDEX_9 = 9;

    public static final int ATTRS_010101B7_7F040243_INDEX_8 = 8;

    public static final int ATTRS_010100B3_7F040474_INDEX_10 = 10;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_8 = 8;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_62 = 62;

    public static final int ATTRS_01010034_7F040444_INDEX_10 = 10;

    public static final int ATTRS_010101B7_7F040243_INDEX_9 = 9;

    public static final int ATTRS_010100B3_7F040474_INDEX_11 = 11;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_3 = 3;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_9 = 9;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_63 = 63;

    public static final int ATTRS_01010034_7F040444_INDEX_11 = 11;

    public static final int ATTRS_010100B3_7F040474_INDEX_12 = 12;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_4 = 4;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_10 = 10;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_64 = 64;

    public static final int ATTRS_01010034_7F040444_INDEX_12 = 12;

    public static final int ATTRS_010100B3_7F040474_INDEX_13 = 13;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_5 = 5;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_11 = 11;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_65 = 65;

    public static final int ATTRS_01010034_7F040444_INDEX_13 = 13;

    /**
     * The _SIZE_3 and _SIZE_2 arrays for 7F040084_7F04048E share their first value (2130968708)
     * and last value (2130969742), so the size suffix is what separates their names and constants.
     * For example, SIZE_3 position 1 is 2130968718, while SIZE_2 position 1 is 2130969742.
     */
    public static final int ATTRS_7F040084_7F04048E_SIZE_3_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_14 = 14;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_6 = 6;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_12 = 12;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_66 = 66;

    public static final int ATTRS_01010034_7F040444_INDEX_14 = 14;

    public static final int ATTRS_7F040084_7F04048E_SIZE_3_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_15 = 15;

    /**
     * ATTRS_7F040109_7F0403DB has no constants for positions 7 and 8, which hold 2130969496 and
     * 2130969499. Position 9 holds 2130969562.
     */
    public static final int ATTRS_7F040109_7F0403DB_INDEX_9 = 9;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_13 = 13;

    public static final int ATTRS_01010034_7F040444_INDEX_15 = 15;

    public static final int ATTRS_7F040084_7F04048E_SIZE_3_INDEX_2 = 2;

    public static final int ATTRS_010100B3_7F040474_INDEX_16 = 16;

    public static final int ATTRS_7F040109_7F0403DB_INDEX_10 = 10;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_14 = 14;

    /**
     * ATTRS_01010034_7F040177 has three entries: 16842804, then 2130968950 and 2130968951 from the
     * upper band.
     */
    public static final int ATTRS_01010034_7F040177_INDEX_0 = 0;

    public static final int ATTRS_01010034_7F040444_INDEX_16 = 16;

    public static final int ATTRS_01010220_7F0403B2_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_17 = 17;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_15 = 15;

    public static final int ATTRS_01010034_7F040177_INDEX_1 = 1;

    public static final int ATTRS_01010034_7F040444_INDEX_17 = 17;

    public static final int ATTRS_01010220_7F0403B2_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_18 = 18;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_16 = 16;

    public static final int ATTRS_01010034_7F040177_INDEX_2 = 2;

    public static final int ATTRS_01010034_7F040444_INDEX_18 = 18;

    public static final int ATTRS_01010220_7F0403B2_INDEX_2 = 2;

    /**
     * This applies only to the two-entry ATTRS_7F040084_7F04048E_SIZE_2. Its INDEX_1 points at
     * 2130969742, the value that sits at position 2 of the three-entry array.
     */
    public static final int ATTRS_7F040084_7F04048E_SIZE_2_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_19 = 19;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_17 = 17;

    public static final int ATTRS_01010034_7F040444_INDEX_19 = 19;

    public static final int ATTRS_7F040084_7F04048E_SIZE_2_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_20 = 20;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_0 = 0;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_18 = 18;

    public static final int ATTRS_01010034_7F040444_INDEX_20 = 20;

    /**
     * ATTRS_7F040059_7F04005A holds 2130968665 and 2130968666, consecutive values 0x7F040059 and
     * 0x7F04005A.
     */
    public static final int ATTRS_7F040059_7F04005A_INDEX_0 = 0;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_21 = 21;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_1 = 1;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_19 = 19;

    public static final int ATTRS_01010034_7F040444_INDEX_21 = 21;

    public static final int ATTRS_7F040059_7F04005A_INDEX_1 = 1;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_1 = 1;

    /**
     * ATTRS_7F040398_7F04039B holds 2130969496 and 2130969499. The same two values appear inside
     * many larger arrays at positions that vary. They sit at 28 and 29 in ATTRS_010100B3_7F040474,
     * at 20 and 21 in ATTRS_0101011F_7F04039B, and at 13 and 14 in ATTRS_0101000E_7F04048D.
     */
    public static final int ATTRS_7F040398_7F04039B_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_22 = 22;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_2 = 2;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_20 = 20;

    public static final int ATTRS_01010034_7F040444_INDEX_22 = 22;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_2 = 2;

    public static final int ATTRS_7F040398_7F04039B_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_23 = 23;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_3 = 3;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_21 = 21;

    public static final int ATTRS_01010034_7F040444_INDEX_23 = 23;

    /**
     * The constants for ATTRS_0101000E_7F04048D cover positions 0 to 12, 15 and 16. Positions 13
     * and 14, which hold 2130969496 and 2130969499, have none.
     */
    public static final int ATTRS_0101000E_7F04048D_INDEX_0 = 0;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_3 = 3;

    public static final int ATTRS_010100B3_7F040474_INDEX_24 = 24;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_4 = 4;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_22 = 22;

    public static final int ATTRS_01010034_7F040444_INDEX_24 = 24;

    public static final int ATTRS_0101000E_7F04048D_INDEX_1 = 1;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_4 = 4;

    /**
     * ATTRS_010104B6_7F040296 and ATTRS_01010034_7F040296 differ only at position 0. Both hold
     * 16844159 and 2130969238 at positions 1 and 2, so INDEX_1 and INDEX_2 read equal values from
     * either array.
     */
    public static final int ATTRS_010104B6_7F040296_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_25 = 25;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_5 = 5;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_23 = 23;

    public static final int ATTRS_01010034_7F040444_INDEX_25 = 25;

    public static final int ATTRS_0101000E_7F04048D_INDEX_2 = 2;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_5 = 5;

    public static final int ATTRS_010104B6_7F040296_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_26 = 26;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_6 = 6;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_24 = 24;

    public static final int ATTRS_01010034_7F040444_INDEX_26 = 26;

    public static final int ATTRS_0101000E_7F04048D_INDEX_3 = 3;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_6 = 6;

    public static final int ATTRS_010104B6_7F040296_INDEX_2 = 2;

    public static final int ATTRS_010100B3_7F040474_INDEX_27 = 27;

    public static final int ATTRS_0101011F_7F0402EB_INDEX_7 = 7;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_25 = 25;

    public static final int ATTRS_01010034_7F040444_INDEX_27 = 27;

    public static final int ATTRS_0101000E_7F04048D_INDEX_4 = 4;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_7 = 7;

    /**
     * ATTRS_010100B3_7F040474 has no constants for positions 28 and 29. Position 30 holds
     * 2130969565.
     */
    public static final int ATTRS_010100B3_7F040474_INDEX_30 = 30;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_26 = 26;

    /**
     * ATTRS_0101011F_7F04039B has 22 entries (8 + 8 + 6). Its constants cover 0 to 20, and
     * position 21 (2130969499) has none. Position 0 holds 16843039 = 16842752 + 287 = 0x0101011F.
     */
    public static final int ATTRS_0101011F_7F04039B_INDEX_0 = 0;

    public static final int ATTRS_01010034_7F040444_INDEX_28 = 28;

    public static final int ATTRS_0101000E_7F04048D_INDEX_5 = 5;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_8 = 8;

    public static final int ATTRS_01010034_7F040296_INDEX_0 = 0;

    public static final int ATTRS_010100B3_7F040474_INDEX_31 = 31;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_27 = 27;

    public static final int ATTRS_0101011F_7F04039B_INDEX_1 = 1;

    public static final int ATTRS_01010034_7F040444_INDEX_29 = 29;

    public static final int ATTRS_0101000E_7F04048D_INDEX_6 = 6;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_9 = 9;

    public static final int ATTRS_01010034_7F040296_INDEX_1 = 1;

    public static final int ATTRS_010100B3_7F040474_INDEX_32 = 32;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_28 = 28;

    public static final int ATTRS_0101011F_7F04039B_INDEX_2 = 2;

    public static final int ATTRS_01010034_7F040444_INDEX_30 = 30;

    public static final int ATTRS_0101000E_7F04048D_INDEX_7 = 7;

    public static final int ATTRS_010100D4_7F0403DB_INDEX_10 = 10;

    public static final int ATTRS_01010034_7F040296_INDEX_2 = 2;

    public static final int ATTRS_010100B3_7F040474_INDEX_33 = 33;

    public static final int ATTRS_0101000E_7F0403EB_INDEX_29 = 29;

    /**
     * The elements of this array are fixed only by its initializer. final on an array field fixes
     * the reference, not the elements, so any code can assign into it and each reader sees the
     * change through the one shared instance. The _SIZE_6 array below shares this array's first
     * value (2130968642) and last value (2130969707), so the length suffix is what separates their
     * names. For example, 2130968642 − 2130968576 = 66 = 0x42.
     */
    public static final int[] ATTRS_7F040042_7F04046B_SIZE_29 = new int[]{2130968642, 2130968649, 2130968650, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839,
            2130968840, 2130968879, 2130968898, 2130968899, 2130968935, 2130969048, 2130969055, 2130969063,
            2130969064, 2130969069, 2130969117, 2130969138, 2130969258, 2130969371, 2130969420, 2130969427,
            2130969428, 2130969572, 2130969576, 2130969694, 2130969707};

    /**
     * Its single value 16842931 (0x010100B3) is also position 0 of ATTRS_010100B3_7F040474,
     * ATTRS_010100B3_7F04028E and ATTRS_010100B3_01010181.
     */
    public static final int[] ATTRS_010100B3 = new int[]{16842931};

    public static final int[] ATTRS_0101013F = new int[]{16843071};

    /**
     * Has length 0, so a loop over it runs zero times and reading any index throws
     * ArrayIndexOutOfBoundsException. No index constant in this class can be used with it.
     */
    public static final int[] ATTRS_EMPTY = new int[0];

    public static final int[] ATTRS_7F040042_7F04046B_SIZE_6 = new int[]{2130968642, 2130968649, 2130968770, 2130969048, 2130969576, 2130969707};

    public static final int[] ATTRS_7F040180_7F040223 = new int[]{2130968960, 2130969123};

    public static final int[] ATTRS_010100F2_7F0403B3 = new int[]{16842994, 2130968703, 2130968704, 2130969245, 2130969246, 2130969367, 2130969509, 2130969523};

    /**
     * ATTRS_0101011C_0101030D_DUPLICATE further down holds the same six values, but it is a
     * separate array object. Arrays.equals reports the two as equal, while == reports them as
     * different. An assignment into one leaves the other unchanged.
     */
    public static final int[] ATTRS_0101011C_0101030D = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] ATTRS_010100D0_01010199 = new int[]{16842960, 16843161};

    public static final int[] ATTRS_01010199_0101044B = new int[]{16843161, 16843849, 16843850, 16843851};

    public static final int[] ATTRS_010100D4_7F0403D8 = new int[]{16842964, 16843919, 16844096, 2130968935, 2130968961, 2130969235, 2130969236, 2130969560};

    public static final int[] ATTRS_7F0403D2_7F0403D6 = new int[]{2130969554, 2130969555, 2130969557, 2130969558};

    public static final int[] ATTRS_7F040290_7F040292 = new int[]{2130969232, 2130969233, 2130969234};

    public static final int[] ATTRS_01010119_7F04045C = new int[]{16843033, 2130969545, 2130969691, 2130969692};

    public static final int[] ATTRS_01010142_7F040458 = new int[]{16843074, 2130969686, 2130969687, 2130969688};

    public static final int[] ATTRS_01010034_01010393 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    public static final int[] ATTRS_01010034_7F040443 = new int[]{16842804, 2130968635, 2130968636, 2130968637, 2130968638, 2130968639, 2130968915, 2130968916,
            2130968917, 2130968918, 2130968920, 2130968921, 2130968922, 2130968923, 2130968942, 2130968990,
            2130969024, 2130969033, 2130969167, 2130969238, 2130969618, 2130969667};

    /**
     * The largest table in the class, with 126 entries. Its third value, 2130968576, is the lower
     * end of the upper band (0x7F040000). Its last value, 2130969769, is 2130968576 + 1193, which
     * is 0x4A9.
     */
    public static final int[] ATTRS_01010057_7F0404A9 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968615, 2130968616, 2130968617, 2130968618, 2130968634,
            2130968677, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968706, 2130968707,
            2130968723, 2130968733, 2130968784, 2130968785, 2130968786, 2130968788, 2130968789, 2130968790,
            2130968791, 2130968808, 2130968810, 2130968821, 2130968850, 2130968895, 2130968896, 2130968897,
            2130968901, 2130968906, 2130968927, 2130968929, 2130968932, 2130968933, 2130968934, 2130969063,
            2130969113, 2130969241, 2130969242, 2130969243, 2130969244, 2130969247, 2130969248, 2130969249,
            2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969395, 2130969396,
            2130969397, 2130969419, 2130969421, 2130969432, 2130969434, 2130969435, 2130969436, 2130969490,
            2130969491, 2130969492, 2130969493, 2130969542, 2130969543, 2130969584, 2130969641, 2130969643,
            2130969644, 2130969645, 2130969647, 2130969648, 2130969649, 2130969650, 2130969656, 2130969657,
            2130969709, 2130969710, 2130969712, 2130969713, 2130969750, 2130969760, 2130969761, 2130969762,
            2130969763, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769};

    public static final int[] ATTRS_7F040043_7F040495 = new int[]{2130968643, 2130968653, 2130968654, 2130968656, 2130968657, 2130968658, 2130969066, 2130969067,
            2130969325, 2130969377, 2130969748, 2130969749};

    public static final int[] ATTRS_01010139_7F04047F = new int[]{16843065, 2130969053, 2130969118, 2130969336, 2130969502, 2130969504, 2130969722, 2130969725,
            2130969727};

    public static final int[] ATTRS_7F04004B_7F04032F = new int[]{2130968651, 2130968935, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130969056,
            2130969370, 2130969388, 2130969390, 2130969391};

    public static final int[] ATTRS_01010140_7F04022C = new int[]{16843072, 2130969132};

    public static final int[] ATTRS_0101011F_7F04039B = new int[]{16843039, 16843040, 16843840, 2130968651, 2130968667, 2130968668, 2130968669, 2130968670,
            2130968671, 2130968673, 2130968674, 2130968675, 2130969039, 2130969281, 2130969282, 2130969283,
            2130969388, 2130969390, 2130969391, 2130969394, 2130969496, 2130969499};

    public static final int[] ATTRS_7F04002B = new int[]{2130968619};

    public static final int[] ATTRS_0101013F_7F04010F = new int[]{16843071, 16843072, 2130968710, 2130968711, 2130968712, 2130968714, 2130968715, 2130968716,
            2130968841, 2130968842, 2130968844, 2130968845, 2130968847};

    public static final int[] ATTRS_01010034_7F040444 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968726, 2130968727,
            2130968731, 2130968732, 2130968734, 2130968735, 2130968736, 2130968738, 2130968739, 2130968740,
            2130968741, 2130968742, 2130968743, 2130968744, 2130968749, 2130968750, 2130968751, 2130968753,
            2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968952,
            2130969054, 2130969076, 2130969101, 2130969448, 2130969496, 2130969499, 2130969506, 2130969658,
            2130969668};

    public static final int[] ATTRS_7F040095_7F0403B5 = new int[]{2130968725, 2130968745, 2130968746, 2130968747, 2130969494, 2130969524, 2130969525};

    public static final int[] ATTRS_7F04021F_7F040222 = new int[]{2130969119, 2130969121, 2130969122};

    public static final int[] ATTRS_7F0400B7_7F0400BA = new int[]{2130968759, 2130968762};

    public static final int[] ATTRS_7F0400B8_7F040397 = new int[]{2130968760, 2130969313, 2130969495};

    public static final int[] ATTRS_7F0400C6_7F04046C = new int[]{2130968774, 2130968775, 2130968776, 2130968848, 2130968963, 2130968964, 2130968965, 2130968966,
            2130968967, 2130968968, 2130968969, 2130968970, 2130968977, 2130969035, 2130969328, 2130969480,
            2130969482, 2130969561, 2130969694, 2130969696, 2130969697, 2130969704, 2130969708};

    public static final int[] ATTRS_7F040258_7F040259 = new int[]{2130969176, 2130969177};

    public static final int[] ATTRS_010101A5_7F04024B = new int[]{16843173, 16843551, 16844359, 2130968620, 2130969163};

    public static final int[] ATTRS_01010107_7F040085 = new int[]{16843015, 2130968701, 2130968708, 2130968709};

    /**
     * Shares its leading and most of its trailing values with ATTRS_010100C4_7F040486 below, but
     * not their positions. Here 16843551 is at position 13. The other array inserts 16843189 and
     * 16843190 at positions 13 and 14, which moves 16843551 to position 15. An index taken from
     * one of these arrays does not carry over to the other.
     */
    public static final int[] ATTRS_010100C4_7F040497 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968623, 2130968662,
            2130968663, 2130968664, 2130968719, 2130968831, 2130968914, 2130969004, 2130969005, 2130969006,
            2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014,
            2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969178,
            2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186,
            2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
            2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
            2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
            2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
            2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227,
            2130969228, 2130969361, 2130969362, 2130969403, 2130969410, 2130969732, 2130969734, 2130969751};

    /**
     * Starts like the other ATTRS_010100C4_ arrays but with a different run of lower-band values
     * (16842965 to 16842969). It ends at 2130969231, which is 2130968576 + 655 = 0x7F04028F.
     */
    public static final int[] ATTRS_010100C4_7F04028F = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843840, 2130968662, 2130968663, 2130968664, 2130968719,
            2130968828, 2130968831, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009,
            2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018,
            2130969019, 2130969020, 2130969021, 2130969022, 2130969170, 2130969178, 2130969179, 2130969180,
            2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
            2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196,
            2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204,
            2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212,
            2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969221,
            2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969231};

    public static final int[] ATTRS_7F040101_7F040346 = new int[]{2130968833, 2130969414};

    /**
     * Has two more entries than ATTRS_010100C4_7F040497 near the start (16843189 and 16843190) and
     * ends at 2130969734 rather than 2130969751. Its name therefore ends in 7F040486 rather than
     * 7F040497.
     */
    public static final int[] ATTRS_010100C4_7F040486 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968623, 2130968662, 2130968663, 2130968664, 2130968719, 2130968831, 2130968894, 2130968914,
            2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011,
            2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020,
            2130969021, 2130969022, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183,
            2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
            2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199,
            2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
            2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969221, 2130969222, 2130969223, 2130969224,
            2130969225, 2130969226, 2130969227, 2130969228, 2130969361, 2130969362, 2130969403, 2130969410,
            2130969732, 2130969734};

    public static final int[] ATTRS_7F04024A_7F0403D7 = new int[]{2130969162, 2130969559};

    public static final int[] ATTRS_010100B3_7F04028E = new int[]{16842931, 2130969173, 2130969174, 2130969175, 2130969220, 2130969229, 2130969230};

    public static final int[] ATTRS_7F040039_7F040131 = new int[]{2130968633, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968880,
            2130968881};

    public static final int[] ATTRS_7F040036_7F04044A = new int[]{2130968630, 2130968631, 2130968659, 2130968783, 2130968919, 2130969038, 2130969541, 2130969674};

    public static final int[] ATTRS_7F040167 = new int[]{2130968935};

    public static final int[] ATTRS_7F0400C5_7F0403AF = new int[]{2130968773, 2130968935, 2130968971, 2130969054, 2130969506, 2130969519};

    public static final int[] ATTRS_7F040059_7F04005A = new int[]{2130968665, 2130968666};

    public static final int[] ATTRS_0101000E_7F04048D = new int[]{16842766, 2130968651, 2130968652, 2130968676, 2130968935, 2130968952, 2130968983, 2130968984,
            2130969054, 2130969068, 2130969327, 2130969426, 2130969448, 2130969496, 2130969499, 2130969506,
            2130969741};

    public static final int[] ATTRS_7F040059 = new int[]{2130968665};

    public static final int[] ATTRS_7F04023D_7F040297 = new int[]{2130969149, 2130969239};

    public static final int[] ATTRS_7F0401C1_7F0401C7 = new int[]{2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031};

    public static final int[] ATTRS_01010532_7F04048B = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969023, 2130969032, 2130969033, 2130969034,
            2130969739};

    public static final int[] ATTRS_01010109_7F0401CC = new int[]{16843017, 16843264, 2130969036};

    /**
     * The _SIZE_3 and _SIZE_2 arrays for 01010003_010100D1 start and end with the same values.
     * Only the three-entry one holds 16842960, at position 1. At position 1 the two-entry array
     * already holds 16842961.
     */
    public static final int[] ATTRS_01010003_010100D1_SIZE_3 = new int[]{16842755, 16842960, 16842961};

    public static final int[] ATTRS_01010003_010100D1_SIZE_2 = new int[]{16842755, 16842961};

    public static final int[] ATTRS_0101019D_01010513 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};

    public static final int[] ATTRS_010101A5_01010514 = new int[]{16843173, 16844052};

    public static final int[] ATTRS_7F04002E_7F040499 = new int[]{2130968622, 2130968694, 2130968849, 2130968870, 2130969386, 2130969476, 2130969477, 2130969478,
            2130969753};

    /**
     * Its seven values match positions 13 to 19 of ATTRS_0101011F_7F04039B, in the same order.
     * They are still a separate array, so positions here count from 0: 2130969281 sits at 0 here
     * but at 13 there.
     */
    public static final int[] ATTRS_7F0402C1_7F040332 = new int[]{2130969281, 2130969282, 2130969283, 2130969388, 2130969390, 2130969391, 2130969394};

    public static final int[] ATTRS_0101031F_7F040486 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968872, 2130969037, 2130969361, 2130969363, 2130969732, 2130969734};

    /**
     * ATTRS_0101031F_7F04049E and ATTRS_0101031F_7F04049D both have 20 entries and agree through
     * position 15. From there this array runs 2130969755 to 2130969758. The other runs 2130969754
     * to 2130969757, so each shared tail value sits one position later in that array.
     */
    public static final int[] ATTRS_0101031F_7F04049E = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968872, 2130969037, 2130969361, 2130969363, 2130969732, 2130969734, 2130969755,
            2130969756, 2130969757, 2130969758};

    public static final int[] ATTRS_7F040128_7F040484 = new int[]{2130968872, 2130968914, 2130969037, 2130969160, 2130969363, 2130969403, 2130969405, 2130969406,
            2130969407, 2130969408, 2130969526, 2130969732};

    public static final int[] ATTRS_0101031F_7F04049D = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968872, 2130969037, 2130969361, 2130969363, 2130969732, 2130969734, 2130969754,
            2130969755, 2130969756, 2130969757};

    public static final int[] ATTRS_7F0401CD_7F04048A = new int[]{2130969037, 2130969363, 2130969364, 2130969365, 2130969379, 2130969381, 2130969382, 2130969736,
            2130969737, 2130969738};

    public static final int[] ATTRS_010100C4_7F0402FB = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968662, 2130968663, 2130968664, 2130968719, 2130968831, 2130969178, 2130969179, 2130969180,
            2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
            2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196,
            2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204,
            2130969205, 2130969206, 2130969207, 2130969208, 2130969210, 2130969211, 2130969212, 2130969213,
            2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969221, 2130969222,
            2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969326, 2130969330,
            2130969335, 2130969339};

    public static final int[] ATTRS_010100AF_7F0403A1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968899, 2130968904, 2130969332, 2130969505};

    public static final int[] ATTRS_010100B3_01010181 = new int[]{16842931, 16842996, 16842997, 16843137};

    public static final int[] ATTRS_7F04021C_7F040220 = new int[]{2130969116, 2130969120};

    public static final int[] ATTRS_010102AC_010102AD = new int[]{16843436, 16843437};

    public static final int[] ATTRS_7F040044_7F040047 = new int[]{2130968644, 2130968645, 2130968646, 2130968647};

    public static final int[] ATTRS_7F0402C5_7F0402CA = new int[]{2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290};

    public static final int[] ATTRS_01010220_7F0403B2 = new int[]{16843296, 2130969521, 2130969522};

    /**
     * ATTRS_010100D4_7F0403DB has 21 entries (9 + 8 + 4), matching the constants that reach
     * INDEX_20. Its last value, 2130969563, is 2130968576 + 987 = 0x7F0403DB.
     */
    public static final int[] ATTRS_010100D4_7F0403DB = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968651, 2130968652, 2130968858,
            2130968935, 2130969069, 2130969080, 2130969088, 2130969099, 2130969106, 2130969107, 2130969448,
            2130969496, 2130969499, 2130969562, 2130969563};

    public static final int[] ATTRS_7F040094_7F0403B5 = new int[]{2130968724, 2130969494, 2130969525};

    public static final int[] ATTRS_0101020D_7F0404AC = new int[]{16843277, 2130968882, 2130968883, 2130968884, 2130968885, 2130969376, 2130969433, 2130969770,
            2130969771, 2130969772};

    public static final int[] ATTRS_010101B7_7F040243 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969130, 2130969142, 2130969143, 2130969150,
            2130969151, 2130969155};

    public static final int[] ATTRS_010101E5_7F0403DB = new int[]{16843237, 2130968713, 2130968726, 2130968728, 2130968729, 2130968730, 2130968731, 2130969448,
            2130969496, 2130969499, 2130969556, 2130969562, 2130969563};

    /**
     * The three-entry counterpart of ATTRS_7F040084_7F04048E_SIZE_2 further down. It carries
     * 2130968718 between the shared first and last values.
     */
    public static final int[] ATTRS_7F040084_7F04048E_SIZE_3 = new int[]{2130968708, 2130968718, 2130969742};

    public static final int[] ATTRS_7F040144_7F040250 = new int[]{2130968900, 2130968902, 2130968903, 2130968905, 2130969168};

    public static final int[] ATTRS_7F040084_7F04048E_SIZE_2 = new int[]{2130968708, 2130969742};

    /**
     * Its two values are the ones whose positions in several larger arrays have no index
     * constants, such as 57 and 58 in ATTRS_0101000E_7F0403EB.
     */
    public static final int[] ATTRS_7F040398_7F04039B = new int[]{2130969496, 2130969499};

    public static final int[] ATTRS_010104B6_7F040296 = new int[]{16843958, 16844159, 2130969238};

    public static final int[] ATTRS_01010034_7F040296 = new int[]{16842804, 16844159, 2130969238};

    public static final int[] ATTRS_7F0400B9_7F040249 = new int[]{2130968761, 2130969161};

    public static final int[] ATTRS_7F0402AB_7F04045F = new int[]{2130969259, 2130969261, 2130969370, 2130969573, 2130969695};

    public static final int[] ATTRS_0101000E_010101E0 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    public static final int[] ATTRS_01010002_7F040473 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968621, 2130968834,
            2130969106, 2130969107, 2130969378, 2130969503, 2130969715};

    public static final int[] ATTRS_010100AE_7F0403DC = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969425, 2130969564};

    public static final int[] ATTRS_7F0402FC_7F040301 = new int[]{2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345};

    public static final int[] ATTRS_7F04002F_7F040484 = new int[]{2130968623, 2130968914, 2130969360, 2130969362, 2130969403, 2130969732};

    public static final int[] ATTRS_7F040324_7F040327 = new int[]{2130969380, 2130969383};

    public static final int[] ATTRS_7F040033_7F0403A3 = new int[]{2130968627, 2130968871, 2130969170, 2130969346, 2130969361, 2130969507};

    public static final int[] ATTRS_7F040136_7F040253 = new int[]{2130968886, 2130969171};

    public static final int[] ATTRS_7F04040F_7F040411 = new int[]{2130969615, 2130969616, 2130969617};

    public static final int[] ATTRS_01010155_7F040398 = new int[]{16843093, 16843097, 16843173, 2130969280, 2130969496};

    public static final int[] ATTRS_7F04004B_7F0402F5 = new int[]{2130968651, 2130968935, 2130969128, 2130969129, 2130969134, 2130969135, 2130969139, 2130969140,
            2130969141, 2130969153, 2130969154, 2130969155, 2130969166, 2130969333};

    public static final int[] ATTRS_7F0401D7_7F040332 = new int[]{2130969047, 2130969137, 2130969334, 2130969388, 2130969394};

    /**
     * 35 entries, so the constants from INDEX_0 to INDEX_34 cover each position except 28 and 29.
     */
    public static final int[] ATTRS_010100B3_7F040474 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968679, 2130968902, 2130968903, 2130968925,
            2130968935, 2130969047, 2130969129, 2130969131, 2130969133, 2130969134, 2130969135, 2130969136,
            2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
            2130969152, 2130969155, 2130969156, 2130969333, 2130969496, 2130969499, 2130969565, 2130969566,
            2130969567, 2130969568, 2130969716};

    public static final int[] ATTRS_7F0400B5_7F04040E = new int[]{2130968757, 2130969614};

    public static final int[] ATTRS_7F04014B_7F040477 = new int[]{2130968907, 2130968908, 2130968909, 2130969237, 2130969322, 2130969329, 2130969366, 2130969374,
            2130969384, 2130969717, 2130969718, 2130969719};

    public static final int[] ATTRS_01010176_7F040329 = new int[]{16843126, 16843465, 2130969385};

    public static final int[] ATTRS_7F0403D1 = new int[]{2130969553};

    public static final int[] ATTRS_010100DC_7F040497 = new int[]{16842972, 16843551, 2130969209, 2130969361, 2130969751};

    public static final int[] ATTRS_7F0402E1 = new int[]{2130969313};

    public static final int[] ATTRS_7F0402F9_7F040492 = new int[]{2130969337, 2130969746};

    public static final int[] ATTRS_7F04032B_7F040331 = new int[]{2130969387, 2130969393};

    public static final int[] ATTRS_010100C4_7F0403CA = new int[]{16842948, 16842987, 16842993, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989,
            2130969172, 2130969447, 2130969533, 2130969546};

    public static final int[] ATTRS_7F040224 = new int[]{2130969124};

    public static final int[] ATTRS_7F040060 = new int[]{2130968672};

    public static final int[] ATTRS_010100DA_7F040498 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968763, 2130968827, 2130968887, 2130969040,
            2130969110, 2130969169, 2130969429, 2130969430, 2130969488, 2130969489, 2130969569, 2130969580,
            2130969752};

    public static final int[] ATTRS_7F040115_7F04011F = new int[]{2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968859, 2130968860, 2130968861,
            2130968862, 2130968863};

    public static final int[] ATTRS_7F040109_7F0403DB = new int[]{2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130969496,
            2130969499, 2130969562, 2130969563};

    public static final int[] ATTRS_0101000E_7F04047E = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969045, 2130969046, 2130969164, 2130969165,
            2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969683, 2130969684, 2130969685,
            2130969689, 2130969722, 2130969723, 2130969724, 2130969726};

    public static final int[] ATTRS_7F0403B9_7F0403BB = new int[]{2130969529, 2130969530, 2130969531};

    public static final int[] ATTRS_0101011F_7F0402EB = new int[]{16843039, 2130968610, 2130968624, 2130968648, 2130968651, 2130968652, 2130968935, 2130969323};

    public static final int[] ATTRS_010100B2_7F04034C = new int[]{16842930, 16843126, 16843131, 16843362, 2130969420};

    public static final int[] ATTRS_010100D0_7F040100 = new int[]{16842960, 2130968832};

    /**
     * Equal in content to ATTRS_0101011C_0101030D but a distinct instance. Code that compares by
     * reference, or that keys a map by array identity, treats the two as different tables.
     */
    public static final int[] ATTRS_0101011C_0101030D_DUPLICATE = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] ATTRS_01010199 = new int[]{16843161};

    public static final int[] ATTRS_7F040138 = new int[]{2130968888};

    public static final int[] ATTRS_01010124_7F040481 = new int[]{16843044, 16843045, 16843074, 2130969508, 2130969544, 2130969582, 2130969583, 2130969585,
            2130969680, 2130969681, 2130969682, 2130969721, 2130969728, 2130969729};

    public static final int[] ATTRS_7F04048E = new int[]{2130969742};

    public static final int[] ATTRS_01010002_0101014F = new int[]{16842754, 16842994, 16843087};

    public static final int[] ATTRS_7F0403F2_7F04040D = new int[]{2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593,
            2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969601,
            2130969602, 2130969603, 2130969604, 2130969605, 2130969606, 2130969607, 2130969609, 2130969611,
            2130969612, 2130969613};

    /**
     * 16 entries, nine lower-band values followed by seven upper-band values. The upper-band tail
     * is 2130969024, 2130969033, 2130969618, 2130969667, and it ends at 0x7F040443.
     */
    public static final int[] ATTRS_01010095_7F040443 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969024, 2130969033, 2130969618, 2130969667};

    public static final int[] ATTRS_7F04043E = new int[]{2130969662};

    /**
     * The 68-entry table behind the ATTRS_0101000E_7F0403EB_INDEX_ constants. Its last value,
     * 2130969579 at position 67, is 2130968576 + 1003, which is 0x7F0403EB.
     */
    public static final int[] ATTRS_0101000E_7F0403EB = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968683, 2130968684,
            2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692,
            2130968693, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968944,
            2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968953, 2130968954, 2130968955,
            2130968956, 2130968957, 2130968958, 2130968959, 2130968962, 2130969049, 2130969050, 2130969051,
            2130969052, 2130969059, 2130969060, 2130969061, 2130969062, 2130969398, 2130969399, 2130969400,
            2130969401, 2130969402, 2130969411, 2130969412, 2130969413, 2130969422, 2130969423, 2130969424,
            2130969496, 2130969499, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969577,
            2130969578, 2130969579};

    public static final int[] ATTRS_01010034_7F040177 = new int[]{16842804, 2130968950, 2130968951};

    public static final int[] ATTRS_010100AF_7F04046A = new int[]{16842927, 16843072, 2130968702, 2130968771, 2130968772, 2130968835, 2130968836, 2130968837,
            2130968838, 2130968839, 2130968840, 2130969258, 2130969260, 2130969324, 2130969333, 2130969368,
            2130969369, 2130969420, 2130969572, 2130969574, 2130969575, 2130969694, 2130969698, 2130969699,
            2130969700, 2130969701, 2130969702, 2130969703, 2130969705, 2130969706};

    public static final int[] ATTRS_01010034_7F04004B = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968651};

    public static final int[] ATTRS_01010320_01010440 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840};

    public static final int[] ATTRS_010100D0_7F040485 = new int[]{16842960, 2130968640, 2130968829, 2130968830, 2130968930, 2130969171, 2130969358, 2130969403,
            2130969547, 2130969731, 2130969733};

    public static final int[] ATTRS_7F040100_7F040361 = new int[]{2130968832, 2130969438, 2130969439, 2130969440, 2130969441};

    public static final int[] ATTRS_01010000_7F040445 = new int[]{16842752, 16842970, 2130969389, 2130969392, 2130969669};

    public static final int[] ATTRS_010100D4_7F04004C = new int[]{16842964, 2130968651, 2130968652};

    /**
     * Its single value 16842948 (0x010100C4) is also position 0 of the ATTRS_010100C4_ tables
     * above.
     */
    public static final int[] ATTRS_010100C4 = new int[]{16842948};

    /**
     * All three values are in the lower band: 16842960 is 0x010100D0, and 16842995 is 16842752 +
     * 243, which is 0x010100F3. Its first value is also the first value of
     * ATTRS_010100D0_01010199, ATTRS_010100D0_7F040100 and ATTRS_010100D0_7F040485.
     */
    public static final int[] ATTRS_010100D0_010100F3 = new int[]{16842960, 16842994, 16842995};
}
