/*
 * Builds a fixed catalog of image filters as a two-level table: nine arrays of LocalFilterInfo
 * entries, each led by an entry titled with the shared original string, wrapped into
 * FilterGroupInfo groups that carry numeric group ids. A constructor mode of 3 lists five of the
 * groups, and any other value lists all nine. The static groupOrder and reducedGroupOrder arrays
 * give the listed group ids in order for each case, and groupIndexes maps a position in that order
 * back to a slot of groupedFilters. The lookups go from a group id to a position in the matching
 * order and then to the stored arrays, while groupIdForFilter maps an entry's last constructor
 * argument back to its group id. Every construction also writes the static mode field, which
 * getBluebellGroup reads, so all instances share that state.
 */
package com.bravonex.imagelib.filter;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.camera.capability.CameraCapability;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.ArrayList;

/**
 * Each instance builds all of its entry arrays again; apart from the static order tables and mode,
 * nothing is shared between instances.
 */
public class FilterCatalog {
    /**
     * This is static, so every constructor call overwrites it. getBluebellGroup follows the mode
     * of the most recently built catalog, not the mode of its own instance.
     */
    public static int mode;
    /**
     * Per-instance copy of the constructor mode; getDefaultFilter reads this one, so later
     * constructors do not change which order it searches.
     */
    private int instanceMode;
    /**
     * Filled once in the constructor in listing order; getGroupList hands out this same list, so a
     * caller's changes reach it but not groupArray, which is a separate array taken at the end of
     * construction.
     */
    private ArrayList<FilterGroupInfo> groupList;
    /**
     * String resource used as the title of the leading entry of each of the nine groups built in
     * the constructor.
     */
    private static final int originalTitle;
    /**
     * Maps a position in the active order to a slot of groupedFilters: identity over nine slots in
     * the full catalog, and {3, 5, 6, 7, 8} in mode 3, so position 0 reaches slot 3, the beauty
     * array.
     */
    public int[] groupIndexes;
    /**
     * All nine slots are filled in both modes, including the four groups mode 3 does not list. The
     * slots hold bluebell, record, taffy, beauty, pink, vintage, landscape, halo and
     * black-and-white; only slot 3 differs by mode.
     */
    public LocalFilterInfo[][] groupedFilters;
    /**
     * Group ids in the order the full catalog adds its groups, so index i here is position i in
     * groupList; for example id 4 sits at index 5, the vintage group.
     */
    private static final int[] groupOrder;
    /**
     * The mode-3 counterpart of groupOrder; ids 20, 22, 21 and 2 are absent, so lookups of those
     * groups fall back to position 0 here.
     */
    private static final int[] reducedGroupOrder;
    /**
     * Array form of groupList, built after every group has been added; it has five elements in
     * mode 3 and nine otherwise.
     */
    public FilterGroupInfo[] groupArray;

    static {
        originalTitle = R.string.roidapp_imagelib_original;
        groupOrder = new int[]{20, 22, 21, 1, 2, 4, 5, 6, 3};
        reducedGroupOrder = new int[]{1, 4, 5, 6, 3};
    }

    /**
     * Builds the full nine-group catalog and sets the static mode to 1.
     */
    public FilterCatalog() {
        this(1, false);
    }

    /**
     * Any mode other than 3 yields the full nine-group catalog; 3 yields the five-group one.
     */
    public FilterCatalog(int catalogMode) {
        this(catalogMode, true);
    }

    /**
     * Fills the nine entry arrays first and then wraps the listed ones into groups, because each
     * FilterGroupInfo takes an already built slot of groupedFilters.
     */
    public FilterCatalog(int catalogMode, boolean flag) {
        int slot;
        int beautyCount;
        this.groupedFilters = ((LocalFilterInfo[][])null);
        this.groupArray = null;
        // The static field is written before any entry is built, so it changes even if a later
        // step such as the capability query fails.
        FilterCatalog.mode = catalogMode;
        this.instanceMode = catalogMode;
        this.groupedFilters = new LocalFilterInfo[9][];
        this.groupList = new ArrayList();
        // The leading entry has first argument 0 and originalTitle; the last arguments 7 and 120
        // to 129 are all keys that groupIdForFilter maps to group 20.
        LocalFilterInfo[] bluebellFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.thumb_bluebell, originalTitle, 7), new LocalFilterInfo(0x78, R.drawable.thumb_bluebell_bb01, R.string.filter_bluebell01, 120), new LocalFilterInfo(0x79, R.drawable.thumb_bluebell_bb02, R.string.filter_bluebell02, 121), new LocalFilterInfo(0x7A, R.drawable.thumb_bluebell_bb03, R.string.filter_bluebell03, 122), new LocalFilterInfo(0x7B, R.drawable.thumb_bluebell_bb04, R.string.filter_bluebell04, 123), new LocalFilterInfo(0x7C, R.drawable.thumb_bluebell_bb05, R.string.filter_bluebell05, 124), new LocalFilterInfo(0x7D, R.drawable.thumb_bluebell_bb06, R.string.filter_bluebell06, 125), new LocalFilterInfo(0x7E, R.drawable.thumb_bluebell_bb07, R.string.filter_bluebell07, 126), new LocalFilterInfo(0x7F, R.drawable.thumb_bluebell_bb08, R.string.filter_bluebell08, 127), new LocalFilterInfo(0x80, R.drawable.thumb_bluebell_bb09, R.string.filter_bluebell09, 128), new LocalFilterInfo(0x81, R.drawable.thumb_bluebell_bb10, R.string.filter_bluebell10, 129)};
        this.groupedFilters[0] = bluebellFilters;
        // Last arguments 9 and 140 to 149 map to group 22 in groupIdForFilter.
        LocalFilterInfo[] recordFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.thumb_record, originalTitle, 9), new LocalFilterInfo(0x8C, R.drawable.thumb_record_tm01, R.string.filter_record01, 140), new LocalFilterInfo(0x8D, R.drawable.thumb_record_tm02, R.string.filter_record02, 141), new LocalFilterInfo(0x8E, R.drawable.thumb_record_tm03, R.string.filter_record03, 142), new LocalFilterInfo(0x8F, R.drawable.thumb_record_tm04, R.string.filter_record04, 143), new LocalFilterInfo(0x90, R.drawable.thumb_record_tm05, R.string.filter_record05, 144), new LocalFilterInfo(0x91, R.drawable.thumb_record_tm06, R.string.filter_record06, 145), new LocalFilterInfo(0x92, R.drawable.thumb_record_tm07, R.string.filter_record07, 146), new LocalFilterInfo(0x93, R.drawable.thumb_record_tm08, R.string.filter_record08, 147), new LocalFilterInfo(0x94, R.drawable.thumb_record_tm09, R.string.filter_record09, 148), new LocalFilterInfo(0x95, R.drawable.thumb_record_tm10, R.string.filter_record10, 149)};
        this.groupedFilters[1] = recordFilters;
        // Last arguments 8 and 130 to 139 map to group 21. Taffy sits in slot 2 but is listed
        // after record, matching the order 20, 22, 21.
        LocalFilterInfo[] taffyFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.thumb_taffy, originalTitle, 8), new LocalFilterInfo(0x82, R.drawable.thumb_taffy_t01, R.string.filter_taffy01, 130), new LocalFilterInfo(0x83, R.drawable.thumb_taffy_t02, R.string.filter_taffy02, 131), new LocalFilterInfo(0x84, R.drawable.thumb_taffy_t03, R.string.filter_taffy03, 132), new LocalFilterInfo(0x85, R.drawable.thumb_taffy_t04, R.string.filter_taffy04, 133), new LocalFilterInfo(0x86, R.drawable.thumb_taffy_t05, R.string.filter_taffy05, 134), new LocalFilterInfo(0x87, R.drawable.thumb_taffy_t06, R.string.filter_taffy06, 135), new LocalFilterInfo(0x88, R.drawable.thumb_taffy_t07, R.string.filter_taffy07, 136), new LocalFilterInfo(0x89, R.drawable.thumb_taffy_t08, R.string.filter_taffy08, 137), new LocalFilterInfo(0x8A, R.drawable.thumb_taffy_t09, R.string.filter_taffy09, 138), new LocalFilterInfo(0x8B, R.drawable.thumb_taffy_t10, R.string.filter_taffy10, 139)};
        this.groupedFilters[2] = taffyFilters;
        // In mode 3 the beauty group is a fixed seven-entry array, each entry with its own icon;
        // its last arguments 1 and 105 to 110 map to group 1.
        if(catalogMode == 3) {
            LocalFilterInfo[] beautyFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.imagelib_original_icon, originalTitle, 1), new LocalFilterInfo(37, R.drawable.imagelib_pink_thin_icon, R.string.s1_title, 105), new LocalFilterInfo(29, R.drawable.imagelib_pink_thick_icon, R.string.s2_title, 106), new LocalFilterInfo(30, R.drawable.imagelib_red_thick_icon, R.string.s4_title, 107), new LocalFilterInfo(39, R.drawable.imagelib_yellow_thin_icon, R.string.s5_title, 108), new LocalFilterInfo(1, R.drawable.imagelib_film_icon, R.string.s7_title, 109), new LocalFilterInfo(14, R.drawable.imagelib_lonely_icon, R.string.s8_title, 110)};
            this.groupedFilters[3] = beautyFilters;
        }
        else {
            // The array length depends on the same capability check that later decides whether the
            // extra entry with last argument 104 is inserted.
            if(CameraCapability.getInstance().isFaceStickerAvailable()) {
                beautyCount = 17;
            }
            else {
                beautyCount = 16;
            }

            // Ten fixed entries, the optional one, and six trailing entries give 16 without the
            // capability and 17 with it.
            LocalFilterInfo[] beautyFilters = new LocalFilterInfo[beautyCount];
            this.groupedFilters[3] = beautyFilters;
            // Slots 0 to 9 are the same in both cases; every non-3 beauty entry shares the group
            // icon.
            beautyFilters[0] = new LocalFilterInfo(0, R.drawable.imagelib_beautify_group_icon, originalTitle, 1);
            this.groupedFilters[3][1] = new LocalFilterInfo(48, R.drawable.imagelib_beautify_group_icon, R.string.beauty_rosy_title, 100);
            this.groupedFilters[3][2] = new LocalFilterInfo(52, R.drawable.imagelib_beautify_group_icon, R.string.beauty_rosy_gold_title, 111);
            this.groupedFilters[3][3] = new LocalFilterInfo(55, R.drawable.imagelib_beautify_group_icon, R.string.s11_title, 114);
            this.groupedFilters[3][4] = new LocalFilterInfo(50, R.drawable.imagelib_beautify_group_icon, R.string.beauty_natural_title, 101);
            this.groupedFilters[3][5] = new LocalFilterInfo(53, R.drawable.imagelib_beautify_group_icon, R.string.s9_title, 112);
            this.groupedFilters[3][6] = new LocalFilterInfo(54, R.drawable.imagelib_beautify_group_icon, R.string.s10_title, 113);
            this.groupedFilters[3][7] = new LocalFilterInfo(49, R.drawable.imagelib_beautify_group_icon, R.string.beauty_glossy_title, 102);
            this.groupedFilters[3][8] = new LocalFilterInfo(56, R.drawable.imagelib_beautify_group_icon, R.string.s12_title, 115);
            this.groupedFilters[3][9] = new LocalFilterInfo(51, R.drawable.imagelib_beautify_group_icon, R.string.beauty_light_title, 103);
            // slot marks the next free index after the fixed ten, so the trailing entries shift by
            // one when the optional entry is present.
            slot = 10;
            // Both this check and the one that sized the array must give the same answer for the
            // array to end exactly full.
            if(CameraCapability.getInstance().isFaceStickerAvailable()) {
                this.groupedFilters[3][slot] = new LocalFilterInfo(47, R.drawable.imagelib_beautify_group_icon, R.string.s0_title, 104);
                ++slot;
            }

            // Without the capability this trace places 105 at index 10, 106 at 11, 107 at 12, 108
            // at 13 and 109 at 14.
            this.groupedFilters[3][slot] = new LocalFilterInfo(37, R.drawable.imagelib_beautify_group_icon, R.string.s1_title, 105);
            ++slot;
            this.groupedFilters[3][slot] = new LocalFilterInfo(29, R.drawable.imagelib_beautify_group_icon, R.string.s2_title, 106);
            ++slot;
            this.groupedFilters[3][slot] = new LocalFilterInfo(30, R.drawable.imagelib_beautify_group_icon, R.string.s4_title, 107);
            ++slot;
            this.groupedFilters[3][slot] = new LocalFilterInfo(39, R.drawable.imagelib_beautify_group_icon, R.string.s5_title, 108);
            ++slot;
            this.groupedFilters[3][slot] = new LocalFilterInfo(1, R.drawable.imagelib_beautify_group_icon, R.string.s7_title, 109);
            // The last entry uses slot + 1 without advancing slot, landing at index 15 of 16 or 16
            // of 17, the final element either way.
            this.groupedFilters[3][slot + 1] = new LocalFilterInfo(14, R.drawable.imagelib_beautify_group_icon, R.string.s8_title, 110);
        }

        // All pink entries share one thumbnail; last arguments 2 and 900 to 905 map to group 2.
        LocalFilterInfo[] pinkFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.filter_dreamy_pink_thumbnail, originalTitle, 2), new LocalFilterInfo(57, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_berry, 900), new LocalFilterInfo(58, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_peach, 901), new LocalFilterInfo(59, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_coral, 902), new LocalFilterInfo(60, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_candy, 903), new LocalFilterInfo(61, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_cherry, 904), new LocalFilterInfo(62, R.drawable.filter_dreamy_pink_thumbnail, R.string.filter_pink_blush, 905)};
        this.groupedFilters[4] = pinkFilters;
        // Last arguments 3 and 200 to 209 map to group 4.
        LocalFilterInfo[] vintageFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.imagelib_vintage_group_icon, originalTitle, 3), new LocalFilterInfo(46, R.drawable.imagelib_vintage_group_icon, R.string.v1_title, 200), new LocalFilterInfo(2, R.drawable.imagelib_vintage_group_icon, R.string.v2_title, 201), new LocalFilterInfo(4, R.drawable.imagelib_vintage_group_icon, R.string.v3_title, 202), new LocalFilterInfo(11, R.drawable.imagelib_vintage_group_icon, R.string.v4_title, 203), new LocalFilterInfo(12, R.drawable.imagelib_vintage_group_icon, R.string.v5_title, 204), new LocalFilterInfo(13, R.drawable.imagelib_vintage_group_icon, R.string.v6_title, 205), new LocalFilterInfo(17, R.drawable.imagelib_vintage_group_icon, R.string.v7_title, 206), new LocalFilterInfo(18, R.drawable.imagelib_vintage_group_icon, R.string.v8_title, 207), new LocalFilterInfo(38, R.drawable.imagelib_vintage_group_icon, R.string.s3_title, 208), new LocalFilterInfo(40, R.drawable.imagelib_vintage_group_icon, R.string.s6_title, 209)};
        this.groupedFilters[5] = vintageFilters;
        // Last arguments 4 and 300 to 307 map to group 5.
        LocalFilterInfo[] landscapeFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.imagelib_landscape_group_icon, originalTitle, 4), new LocalFilterInfo(41, R.drawable.imagelib_landscape_group_icon, R.string.sc1_title, 300), new LocalFilterInfo(3, R.drawable.imagelib_landscape_group_icon, R.string.sc2_title, 301), new LocalFilterInfo(5, R.drawable.imagelib_landscape_group_icon, R.string.sc3_title, 302), new LocalFilterInfo(6, R.drawable.imagelib_landscape_group_icon, R.string.sc4_title, 303), new LocalFilterInfo(7, R.drawable.imagelib_landscape_group_icon, R.string.sc5_title, 304), new LocalFilterInfo(8, R.drawable.imagelib_landscape_group_icon, R.string.sc6_title, 305), new LocalFilterInfo(15, R.drawable.imagelib_landscape_group_icon, R.string.sc7_title, 306), new LocalFilterInfo(16, R.drawable.imagelib_landscape_group_icon, R.string.sc8_title, 307)};
        this.groupedFilters[6] = landscapeFilters;
        // Last arguments 5 and 400 to 407 map to group 6.
        LocalFilterInfo[] haloFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.imagelib_halo_group_icon, originalTitle, 5), new LocalFilterInfo(22, R.drawable.imagelib_halo_group_icon, R.string.h1_title, 400), new LocalFilterInfo(26, R.drawable.imagelib_halo_group_icon, R.string.h2_title, 401), new LocalFilterInfo(23, R.drawable.imagelib_halo_group_icon, R.string.h3_title, 402), new LocalFilterInfo(42, R.drawable.imagelib_halo_group_icon, R.string.h4_title, 403), new LocalFilterInfo(25, R.drawable.imagelib_halo_group_icon, R.string.h5_title, 404), new LocalFilterInfo(27, R.drawable.imagelib_halo_group_icon, R.string.h6_title, 405), new LocalFilterInfo(35, R.drawable.imagelib_halo_group_icon, R.string.h7_title, 406), new LocalFilterInfo(24, R.drawable.imagelib_halo_group_icon, R.string.h8_title, 407)};
        this.groupedFilters[7] = haloFilters;
        // Last arguments 6 and 500 to 507 map to group 3.
        LocalFilterInfo[] bwFilters = new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.imagelib_bw_group_icon, originalTitle, 6), new LocalFilterInfo(10, R.drawable.imagelib_bw_group_icon, R.string.bw1_title, 500), new LocalFilterInfo(9, R.drawable.imagelib_bw_group_icon, R.string.bw2_title, 501), new LocalFilterInfo(28, R.drawable.imagelib_bw_group_icon, R.string.bw3_title, 502), new LocalFilterInfo(36, R.drawable.imagelib_bw_group_icon, R.string.bw4_title, 503), new LocalFilterInfo(44, R.drawable.imagelib_bw_group_icon, R.string.bw5_title, 504), new LocalFilterInfo(43, R.drawable.imagelib_bw_group_icon, R.string.bw6_title, 505), new LocalFilterInfo(19, R.drawable.imagelib_bw_group_icon, R.string.bw7_title, 506), new LocalFilterInfo(45, R.drawable.imagelib_bw_group_icon, R.string.bw8_title, 507)};
        this.groupedFilters[8] = bwFilters;
        // Mode 3 lists only the beauty, vintage, landscape, halo and black-and-white groups.
        if(catalogMode == 3) {
            // The groups are added in the order of reducedGroupOrder (ids 1, 4, 5, 6, 3), so a
            // position found in that array indexes groupList and groupArray directly.
            this.groupList.add(new FilterGroupInfo(R.string.beauty, R.drawable.imagelib_beautify_group_icon, R.color.earthy_yellow, this.groupedFilters[3], 1));
            this.groupList.add(new FilterGroupInfo(R.string.vintage, R.drawable.imagelib_vintage_group_icon, R.color.purple_red_color, this.groupedFilters[5], 4));
            this.groupList.add(new FilterGroupInfo(R.string.landscape_1, R.drawable.imagelib_landscape_group_icon, R.color.green_light_color, this.groupedFilters[6], 5));
            this.groupList.add(new FilterGroupInfo(R.string.halo, R.drawable.imagelib_halo_group_icon, R.color.red_color, this.groupedFilters[7], 6));
            this.groupList.add(new FilterGroupInfo(R.string.bw, R.drawable.imagelib_bw_group_icon, R.color.gray_black_color, this.groupedFilters[8], 3));
            // groupIndexes holds one entry for each of the five ids in reducedGroupOrder.
            this.groupIndexes = new int[]{3, 5, 6, 7, 8};
        }
        else {
            // The ids added here, 20, 22, 21, 1, 2, 4, 5, 6, 3, match groupOrder position for
            // position; record (slot 1) is added second and taffy (slot 2) third.
            this.groupList.add(new FilterGroupInfo(R.string.filter_bluebell, R.drawable.thumb_bluebell, R.color.filter_group_bg_bluebell, this.groupedFilters[0], 20));
            this.groupList.add(new FilterGroupInfo(R.string.filter_record, R.drawable.thumb_record, R.color.filter_group_bg_record, this.groupedFilters[1], 22));
            this.groupList.add(new FilterGroupInfo(R.string.filter_taffy, R.drawable.thumb_taffy, R.color.filter_group_bg_taffy, this.groupedFilters[2], 21));
            this.groupList.add(new FilterGroupInfo(R.string.beauty, R.drawable.imagelib_beautify_group_icon, R.color.earthy_yellow, this.groupedFilters[3], 1));
            this.groupList.add(new FilterGroupInfo(R.string.pink, R.drawable.filter_dreamy_pink_thumbnail, R.color.filter_group_pink, this.groupedFilters[4], 2));
            this.groupList.add(new FilterGroupInfo(R.string.vintage, R.drawable.imagelib_vintage_group_icon, R.color.purple_red_color, this.groupedFilters[5], 4));
            this.groupList.add(new FilterGroupInfo(R.string.landscape_1, R.drawable.imagelib_landscape_group_icon, R.color.green_light_color, this.groupedFilters[6], 5));
            this.groupList.add(new FilterGroupInfo(R.string.halo, R.drawable.imagelib_halo_group_icon, R.color.red_color, this.groupedFilters[7], 6));
            this.groupList.add(new FilterGroupInfo(R.string.bw, R.drawable.imagelib_bw_group_icon, R.color.gray_black_color, this.groupedFilters[8], 3));
            // In full mode position and slot coincide, so the mapping is the identity.
            this.groupIndexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        }

        // Copies the finished list into groupArray, which getBluebellGroup indexes by position.
        this.groupArray = this.groupList.toArray(new FilterGroupInfo[0]);
    }

    /**
     * Returns the live list rather than a copy, so callers share it with this instance.
     */
    public ArrayList<FilterGroupInfo> getGroupList() {
        return this.groupList;
    }

    // Maps a filter or group-original id to its group id; unknown ids give 0.
    public static int groupIdForFilter(int filterId) {
        // 24 is the result for 11 and for 150 to 155, whose cases break without assigning; every
        // other matched case overwrites it.
        int groupId = 24;
        // The nested default branches are reached only when no outer case matches. Traces: 4 gives
        // 5, 203 gives 4, 10197 gives 23, and 999 falls through every level to 0.
        switch(filterId) {
            case 1: {
                groupId = 1;
                break;
            }
            case 2: {
                groupId = 2;
                break;
            }
            case 3: {
                groupId = 4;
                break;
            }
            case 4: {
                groupId = 5;
                break;
            }
            case 5: {
                groupId = 6;
                break;
            }
            case 6: {
                groupId = 3;
                break;
            }
            case 7: {
                groupId = 20;
                break;
            }
            case 8: {
                groupId = 21;
                break;
            }
            case 9: {
                groupId = 22;
                break;
            }
            case 10: {
                groupId = 23;
                break;
            }
            // Leaves 24; 11 is the last argument of the leading entry built by
            // createSilhouetteFilters.
            case 11: {
                break;
            }
            default: {
                switch(filterId) {
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 115: {
                        groupId = 1;
                        break;
                    }
                    default: {
                        switch(filterId) {
                            case 120:
                            case 121:
                            case 122:
                            case 123:
                            case 124:
                            case 125:
                            case 126:
                            case 127:
                            case 128:
                            case 129: {
                                groupId = 20;
                                break;
                            }
                            case 130:
                            case 131:
                            case 132:
                            case 133:
                            case 134:
                            case 135:
                            case 136:
                            case 137:
                            case 138:
                            case 139: {
                                groupId = 21;
                                break;
                            }
                            case 140:
                            case 141:
                            case 142:
                            case 143:
                            case 144:
                            case 145:
                            case 146:
                            case 147:
                            case 148:
                            case 149: {
                                groupId = 22;
                                break;
                            }
                            // These keys match the last arguments of the silhouette entries, so
                            // they share group 24 with key 11.
                            case 150:
                            case 151:
                            case 152:
                            case 153:
                            case 154:
                            case 155: {
                                break;
                            }
                            default: {
                                switch(filterId) {
                                    case 200:
                                    case 201:
                                    case 202:
                                    case 203:
                                    case 204:
                                    case 205:
                                    case 206:
                                    case 207:
                                    case 208:
                                    case 209: {
                                        groupId = 4;
                                        break;
                                    }
                                    default: {
                                        switch(filterId) {
                                            case 300:
                                            case 301:
                                            case 302:
                                            case 303:
                                            case 304:
                                            case 305:
                                            case 306:
                                            case 307: {
                                                groupId = 5;
                                                break;
                                            }
                                            default: {
                                                switch(filterId) {
                                                    case 400:
                                                    case 401:
                                                    case 402:
                                                    case 403:
                                                    case 404:
                                                    case 405:
                                                    case 406:
                                                    case 407: {
                                                        groupId = 6;
                                                        break;
                                                    }
                                                    default: {
                                                        switch(filterId) {
                                                            case 500:
                                                            case 501:
                                                            case 502:
                                                            case 503:
                                                            case 504:
                                                            case 505:
                                                            case 506:
                                                            case 507: {
                                                                groupId = 3;
                                                                break;
                                                            }
                                                            default: {
                                                                switch(filterId) {
                                                                    case 900:
                                                                    case 901:
                                                                    case 902:
                                                                    case 903:
                                                                    case 904:
                                                                    case 905: {
                                                                        groupId = 2;
                                                                        break;
                                                                    }
                                                                    default: {
                                                                        switch(filterId) {
                                                                            // These keys and key 10 are the sky entries' last
                                                                            // arguments; group 23 appears in neither order
                                                                            // array, so hasGroup reports false for it.
                                                                            case 10195:
                                                                            case 10196:
                                                                            case 10197:
                                                                            case 10198:
                                                                            case 10199:
                                                                            case 10200: {
                                                                                groupId = 23;
                                                                                break;
                                                                            }
                                                                            default: {
                                                                                // Zero is not a group id in either order array.
                                                                                groupId = 0;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return groupId;
    }

    /** Whether groupId is one of the groups a catalog of catalogMode lists; builds nothing and leaves mode as it is. */
    public static boolean hasGroup(int catalogMode, long groupId) {
        // The int ids widen to long for the comparison; for example 20 is found in the full order
        // but not in the mode-3 one.
        for (int id : catalogMode == 3 ? reducedGroupOrder : groupOrder) {
            if (id == groupId) return true;
        }
        return false;
    }

    /**
     * Returns the position of groupId in the order chosen by catalogMode, or 0 when it is absent.
     */
    public static int groupIndexFor(int catalogMode, int groupId) {
        int index = 0;
        // The order comes from the argument alone, not from the static mode or any instance.
        int[] order = catalogMode == 3 ? FilterCatalog.reducedGroupOrder : FilterCatalog.groupOrder;
        while(true) {
            if(index >= order.length) {
                // A miss returns 0, the same as a match at position 0: in mode 3, ids 20 and 1
                // both give 0, while in full mode groupIndexFor(1, 4) gives 5 and groupIndexFor(3,
                // 4) gives 1.
                return 0;
            }

            if(groupId == order[index]) {
                break;
            }

            ++index;
        }

        return index;
    }

    /**
     * Finds the group's position in this instance's order, maps it through groupIndexes to a slot,
     * and returns the third entry of that slot's array.
     */
    public LocalFilterInfo getDefaultFilter(int groupId) {
        // Reads instanceMode, so the result does not depend on catalogs built later.
        int[] order = this.instanceMode == 3 ? FilterCatalog.reducedGroupOrder : FilterCatalog.groupOrder;
        int position = 0;
        int i = 0;
        while(true) {
            if(i >= order.length) {
                break;
            }

            // An id that is absent leaves position at 0, so the first listed group is used:
            // bluebell in full mode, beauty in mode 3.
            if(groupId == order[i]) {
                position = i;
                break;
            }

            ++i;
        }

        // The constructor sets both arrays, so these checks return null only if a caller has
        // replaced the public fields.
        if(this.groupIndexes == null) {
            return null;
        }

        if(position >= this.groupIndexes.length) {
            return null;
        }

        if(this.groupedFilters == null) {
            return null;
        }

        if(this.groupIndexes[position] >= this.groupedFilters.length) {
            return null;
        }

        // Index 2 is the entry after the first non-original one, and every group array has at
        // least seven entries. Trace: full mode with id 4 gives position 5, slot 5, and the
        // vintage entry with last argument 201.
        return this.groupedFilters[this.groupIndexes[position]][2];
    }

    /**
     * Returns the group at the position of id 20 in the order chosen by the static mode.
     */
    public FilterGroupInfo getBluebellGroup() {
        // In the full order 20 sits at index 0, and in the reduced order it is absent so position
        // stays 0. Either way the result is this instance's first group: bluebell for a full
        // catalog, beauty for a mode-3 one.
        int[] order = FilterCatalog.mode == 3 ? FilterCatalog.reducedGroupOrder : FilterCatalog.groupOrder;
        int position = 0;
        int i = 0;
        while(true) {
            if(i >= order.length) {
                break;
            }

            if(20 == order[i]) {
                position = i;
                break;
            }

            ++i;
        }

        if(this.groupArray == null) {
            return null;
        }

        // groupArray holds five or nine elements, so position 0 always passes this check.
        if(position >= this.groupArray.length) {
            return null;
        }

        return this.groupArray[position];
    }

    /**
     * Returns a new array on each call; these entries belong to no group in this class. Their last
     * arguments 11 and 150 to 155 all map to group 24 in groupIdForFilter.
     */
    public static LocalFilterInfo[] createSilhouetteFilters() {
        return new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.thumb_silhouette_original, R.string.roidapp_imagelib_original, 11), new LocalFilterInfo(160, R.drawable.thumb_silhouette_s01, R.string.filter_silhouette01, 150), new LocalFilterInfo(161, R.drawable.thumb_silhouette_s02, R.string.filter_silhouette02, 151), new LocalFilterInfo(162, R.drawable.thumb_silhouette_s03, R.string.filter_silhouette03, 152), new LocalFilterInfo(163, R.drawable.thumb_silhouette_s04, R.string.filter_silhouette04, 153), new LocalFilterInfo(164, R.drawable.thumb_silhouette_s05, R.string.filter_silhouette05, 154), new LocalFilterInfo(165, R.drawable.thumb_silhouette_s06, R.string.filter_silhouette06, 155)};
    }

    /**
     * Returns a new array on each call, outside every group. Its last arguments 10 and 10195 to
     * 10200 map to group 23, which neither order array lists.
     */
    public static LocalFilterInfo[] createSkyFilters() {
        return new LocalFilterInfo[]{new LocalFilterInfo(0, R.drawable.thumb_sky_filter_original, R.string.roidapp_imagelib_original, 10), new LocalFilterInfo(150, R.drawable.thumb_sky_filter_01, R.string.filter_sky01, 10195), new LocalFilterInfo(151, R.drawable.thumb_sky_filter_02, R.string.filter_sky02, 10196), new LocalFilterInfo(152, R.drawable.thumb_sky_filter_03, R.string.filter_sky03, 10197), new LocalFilterInfo(153, R.drawable.thumb_sky_filter_04, R.string.filter_sky04, 10198), new LocalFilterInfo(154, R.drawable.thumb_sky_filter_05, R.string.filter_sky05, 10199), new LocalFilterInfo(155, R.drawable.thumb_sky_filter_06, R.string.filter_sky06, 10200)};
    }
}
