/*
 * Builds a random collage layout by recursively cutting a 100 by 100 square into rectangular
 * GridShape regions until there are pieceCount of them. splitRegions drives the recursion. Stage 0
 * cuts the whole square and passes the pieces through transformRegions, which rotates them about
 * the square's centre and recomputes their bounds. Each later stage removes one region chosen by
 * pickRegion and replaces it with the pieces built by pickSplitDirection and splitByDirection.
 * Every region keeps an absolute shapeX and shapeY, while its four-corner pointList and its
 * rectCenter are local to its own top-left corner. Calls on one instance share mutable state: the
 * region list, the shrinking minimum size, the last picked index and the coordinate scratch lists.
 */
package com.bravonex.app.release;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class CollageLayoutGenerator {
    /**
     * Drives every split direction, cut ratio and region pick; transformRegions draws its rotation
     * from a separate Random that it creates on each call.
     */
    private Random random = new Random();
    // 切割好的 region
    private List<GridShape> regions = new ArrayList<GridShape>();

    /**
     * Target number of regions; splitRegions keeps recursing while the list holds fewer than this.
     */
    private int pieceCount;
    /**
     * Smallest width or height, in the 0 to 100 layout units, that pickRegion accepts once more
     * than four regions exist; it drops by 30 percent each time a full round of picks is rejected,
     * and the lowered value carries over to later stages.
     */
    private int minRegionSize;
    private float scaleFactor = 0;
    // 当前正在被分割的 region
    private GridShape baseRegion;
    // 上次用的是第几个块
    private int lastIndex;
    /**
     * Consecutive rejected picks in pickRegion; reset at the start of each stage after the first,
     * and again whenever it reaches the region count.
     */
    private int attempts = 0;

    /**
     * Scratch lists that transformRegions fills with one shape's rotated vertices and
     * normalizeBounds reads and then empties, so they must be empty before each shape is
     * processed.
     */
    List<Float> xCoords = new ArrayList<>();
    List<Float> yCoords = new ArrayList<>();

    private static final float SCALE_FACROR = 2.7f;
    //调用splitRegions 产生的管道块最小边
    private static final float MIN_REGION_SIZE = 290f;

    /**
     * totalPieces must not be zero, because the integer division 10000 / totalPieces would throw;
     * that division truncates before the float multiply, so 3 pieces give 3333 * 2.7 = 8999.1.
     * minRegionSize starts at 290 / totalPieces rounded, for example 58 for 5 pieces.
     */
    public CollageLayoutGenerator(int totalPieces) {
        this.pieceCount = totalPieces;
        scaleFactor = (10000 / totalPieces) * SCALE_FACROR;
        minRegionSize = Math.round(MIN_REGION_SIZE / totalPieces);
    }

    /**
     * Called with stage 0 to start a fresh layout; it recurses on stage + 1 and returns the shared
     * regions list itself, which the next stage-0 call clears. Every cut made here yields exactly
     * two pieces, so stage 0 leaves two regions and each later stage adds one net. For a
     * pieceCount of 2 or more, the result therefore holds exactly pieceCount regions after
     * pieceCount - 1 stages.
     */
    protected List<GridShape> splitRegions(int stage) {
        List<GridShape> li;
        if (stage == 0) {
            regions.clear();
            // The whole layout lives in this 100 by 100 square, which is why transformRegions
            // rotates about (50, 50).
            GridShape baseRect = new GridShape();
            baseRect.shapeX = 0;
            baseRect.shapeY = 0;
            baseRect.shapeWidth = 100;
            baseRect.shapeHeight = 100;
            // Only the first cut is rotated; convert is true because these fresh pieces have local
            // point lists that must be moved into square coordinates before rotating.
            li = transformRegions(pickSplitDirection(pieceCount, 0, baseRect), true);
            regions.addAll(li);
        } else {
            attempts = 0;
            // 随机选一个region继续分割
            GridShape base = pickRegion(regions, stage);

            // 移除
            regions.remove(base);
            // 未完成的量分给剩下的
            li = pickSplitDirection(pieceCount - regions.size(), stage + 1, base);
            // The quota handed to pickSplitDirection is pieceCount minus the regions left after
            // removal, e.g. 6 pieces with 3 regions gives 6 - 2 = 4. These replacement pieces skip
            // transformRegions, so they keep the unrotated local point lists built by the split
            // methods.
            regions.addAll(li);
        }

        if (regions.size() < pieceCount)
            return splitRegions(stage + 1);
        return regions;
    }

    /**
     * Stores region in baseRegion, where the split methods read it, then chooses the cut. Up to
     * four pieces it is a coin flip between top/bottom and left/right. Above four it cuts across
     * the longer side: left/right when the region is wider, top/bottom when the height is equal or
     * larger. stage is passed on to choose the cut ratio.
     */
    private List<GridShape> pickSplitDirection(int total, int stage, GridShape region) {
        this.baseRegion = region;
        // 决定分割的方向
        int route = 1;

        if (pieceCount <= 4) {
            route = random.nextInt(2);
        } else {
            if (total <= 2) {
                if (stage == 0) {
                    random.nextInt(2);
                    // E.g. a region 62 wide and 100 high takes TBS and is cut into a top and a
                    // bottom piece.
                    route = region.shapeWidth > region.shapeHeight ? Route.LRS : Route.TBS;
                } else
                    route = region.shapeWidth > region.shapeHeight ? Route.LRS : Route.TBS;
            } else if (total <= 3) {
                random.nextInt(2);
                route = region.shapeWidth > region.shapeHeight ? Route.LRS : Route.TBS;
            } else {
                random.nextInt(2);
                route = region.shapeWidth > region.shapeHeight ? Route.LRS : Route.TBS;
            }
        }
        return splitByDirection(route, stage);
    }


    /**
     * 开始划分 region 了
     */
    private List<GridShape> splitByDirection(int route, int stage) {
        // Both percentages are drawn for every route, even routes that use only one, so each split
        // consumes two values from random.
        float xTemp = randomRatio(stage);
        float yTemp = randomRatio(stage);
        List<GridShape> li = new ArrayList<>();
        // Routes are matched against the Route constants; an unmatched value returns the empty
        // list.
        switch (route) {
            case Route.TBS:
                li = splitTopBottom(xTemp, yTemp);
                break;

            case Route.LRS:
                li = splitLeftRight(xTemp, yTemp);
                break;

            case Route.LRS_TBS:
                li = splitLeftAndRightStack(xTemp, yTemp);
                break;

            case Route.TLC:
                li = splitTopLeftCorner(xTemp, yTemp);
                break;

            case Route.TBP:
                li = splitTopPairBottomFull(xTemp, yTemp);
                break;

            case Route.LPR:
                li = splitTopFullBottomPair(xTemp, yTemp);
                break;

            case Route.FQ:
                li = splitFourQuadrants(xTemp, yTemp);
                break;
            default:
                break;
        }
        return li;
    }

    /**
     * Returns a whole-number percentage for where a cut falls. Stage 0 with at most four pieces
     * gives 60 to 69, so the first cut is always uneven. Otherwise stage 0 gives 37 to 66, stage 1
     * gives 33 to 67 (four pieces or fewer) or 39 to 63, and any later stage gives 37 to 61.
     */
    private int randomRatio(int stage) {
        int ratio;

        if (stage == 0) {
            if (pieceCount <= 4)
                ratio = random.nextInt(10) + 60;
            else ratio = random.nextInt(30) + 37;

        } else if (stage == 1) {
            if (pieceCount <= 4)
                ratio = random.nextInt(35) + 33;
            else
                ratio = random.nextInt(25) + 39;

        } else
            ratio = random.nextInt(25) + 37;
        return ratio;
    }

    /**
     * Cuts baseRegion horizontally: the top piece takes ypct percent of its height and the bottom
     * piece the rest, both at full width. With a 100-high base and ypct 62, the pieces are 62 and
     * 38 high, and the second starts at y 62.
     */
    private List<GridShape> splitTopBottom(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();

        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = baseRegion.shapeWidth;
        rect1.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        // rectCenter and the corner points are relative to the piece's own top-left corner, not to
        // the square; shapeX and shapeY carry the position.
        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX;
        rect2.shapeY = baseRegion.shapeY + rect1.shapeHeight;
        rect2.shapeWidth = baseRegion.shapeWidth;
        rect2.shapeHeight = baseRegion.shapeHeight - rect1.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        // Corners run top-left, top-right, bottom-right, bottom-left; transformRegions relies on
        // this order when it shifts the start vertex after rotating.
        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;

        list.add(rect1);
        list.add(rect2);

        return list;
    }

    /**
     * Vertical counterpart of splitTopBottom: the left piece takes xpct percent of the width, and
     * the right piece takes the remainder, starting at the left piece's right edge.
     */
    private List<GridShape> splitLeftRight(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();

        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect1.shapeHeight = baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX + rect1.shapeWidth;
        rect2.shapeY = baseRegion.shapeY;
        rect2.shapeWidth = baseRegion.shapeWidth - rect1.shapeWidth;
        rect2.shapeHeight = baseRegion.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;

        list.add(rect1);
        list.add(rect2);

        return list;
    }

    /**
     * Three pieces: a full-height left column xpct percent wide, and a right column divided into a
     * top piece ypct percent high and a bottom piece below it.
     */
    private List<GridShape> splitLeftAndRightStack(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();

        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect1.shapeHeight = baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX + rect1.shapeWidth;
        rect2.shapeY = baseRegion.shapeY;
        rect2.shapeWidth = baseRegion.shapeWidth - rect1.shapeWidth;
        rect2.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        GridShape rect3 = new GridShape();
        rect3.shapeX = rect2.shapeX;
        rect3.shapeY = baseRegion.shapeY + rect2.shapeHeight;
        rect3.shapeWidth = rect2.shapeWidth;
        rect3.shapeHeight = baseRegion.shapeHeight - rect2.shapeHeight;

        rect3.rectCenter = new PointF(rect3.shapeWidth * 0.5f, rect3.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        List<PointF> pointList3 = new ArrayList<>();
        pointList3.add(new PointF(0, 0));
        pointList3.add(new PointF(rect3.shapeWidth, 0));
        pointList3.add(new PointF(rect3.shapeWidth, rect3.shapeHeight));
        pointList3.add(new PointF(0, rect3.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;
        rect3.pointList = pointList3;

        list.add(rect1);
        list.add(rect2);
        list.add(rect3);

        return list;
    }

    /**
     * Three pieces: a top-left block xpct by ypct percent, a full-height right column beside it,
     * and a block of the same width under the top-left one.
     */
    private List<GridShape> splitTopLeftCorner(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();
        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect1.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX + rect1.shapeWidth;
        rect2.shapeY = baseRegion.shapeY;
        rect2.shapeWidth = baseRegion.shapeWidth - rect1.shapeWidth;
        rect2.shapeHeight = baseRegion.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        GridShape rect3 = new GridShape();
        rect3.shapeX = baseRegion.shapeX;
        rect3.shapeY = baseRegion.shapeY + rect1.shapeHeight;
        rect3.shapeWidth = rect1.shapeWidth;
        rect3.shapeHeight = baseRegion.shapeHeight - rect1.shapeHeight;

        rect3.rectCenter = new PointF(rect3.shapeWidth * 0.5f, rect3.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        List<PointF> pointList3 = new ArrayList<>();
        pointList3.add(new PointF(0, 0));
        pointList3.add(new PointF(rect3.shapeWidth, 0));
        pointList3.add(new PointF(rect3.shapeWidth, rect3.shapeHeight));
        pointList3.add(new PointF(0, rect3.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;
        rect3.pointList = pointList3;

        list.add(rect1);
        list.add(rect2);
        list.add(rect3);

        return list;
    }

    /**
     * Three pieces: two side by side across the top, both ypct percent high and divided at xpct
     * percent of the width, over one full-width bottom piece.
     */
    private List<GridShape> splitTopPairBottomFull(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();
        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect1.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX + rect1.shapeWidth;
        rect2.shapeY = baseRegion.shapeY;
        rect2.shapeWidth = baseRegion.shapeWidth - rect1.shapeWidth;
        rect2.shapeHeight = rect1.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        GridShape rect3 = new GridShape();
        rect3.shapeX = baseRegion.shapeX;
        rect3.shapeY = baseRegion.shapeY + rect1.shapeHeight;
        rect3.shapeWidth = baseRegion.shapeWidth;
        // Subtracting rect2's height equals subtracting rect1's, since the two top pieces share
        // the same height.
        rect3.shapeHeight = baseRegion.shapeHeight - rect2.shapeHeight;

        rect3.rectCenter = new PointF(rect3.shapeWidth * 0.5f, rect3.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        List<PointF> pointList3 = new ArrayList<>();
        pointList3.add(new PointF(0, 0));
        pointList3.add(new PointF(rect3.shapeWidth, 0));
        pointList3.add(new PointF(rect3.shapeWidth, rect3.shapeHeight));
        pointList3.add(new PointF(0, rect3.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;
        rect3.pointList = pointList3;

        list.add(rect1);
        list.add(rect2);
        list.add(rect3);

        return list;
    }

    /**
     * Three pieces: a full-width top band ypct percent high, and a bottom row divided at xpct
     * percent into a left and a right piece.
     */
    private List<GridShape> splitTopFullBottomPair(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();

        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = baseRegion.shapeWidth;
        rect1.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = baseRegion.shapeX;
        rect2.shapeY = baseRegion.shapeY + rect1.shapeHeight;
        rect2.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect2.shapeHeight = baseRegion.shapeHeight - rect1.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        GridShape rect3 = new GridShape();
        rect3.shapeX = rect2.shapeX + rect2.shapeWidth;
        rect3.shapeY = rect2.shapeY;
        rect3.shapeWidth = baseRegion.shapeWidth - rect2.shapeWidth;
        rect3.shapeHeight = rect2.shapeHeight;

        rect3.rectCenter = new PointF(rect3.shapeWidth * 0.5f, rect3.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect3.shapeWidth, 0));
        pointList2.add(new PointF(rect3.shapeWidth, rect3.shapeHeight));
        pointList2.add(new PointF(0, rect3.shapeHeight));

        List<PointF> pointList3 = new ArrayList<>();
        pointList3.add(new PointF(0, 0));
        pointList3.add(new PointF(rect2.shapeWidth, 0));
        pointList3.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList3.add(new PointF(0, rect2.shapeHeight));

        rect1.pointList = pointList1;
        // pointList2 is built from rect3 and pointList3 from rect2, so this crossed assignment
        // gives each piece its own corners.
        rect2.pointList = pointList3;
        rect3.pointList = pointList2;

        // Returned as top, bottom-right, bottom-left, going round clockwise rather than in
        // creation order.
        list.add(rect1);
        list.add(rect3);
        list.add(rect2);

        return list;
    }

    /**
     * Four pieces meeting at the point xpct percent across and ypct percent down, built and listed
     * clockwise: top-left, top-right, bottom-right, bottom-left.
     */
    private List<GridShape> splitFourQuadrants(float xpct, float ypct) {
        List<GridShape> list = new ArrayList<>();

        GridShape rect1 = new GridShape();
        rect1.shapeX = baseRegion.shapeX;
        rect1.shapeY = baseRegion.shapeY;
        rect1.shapeWidth = xpct / 100 * baseRegion.shapeWidth;
        rect1.shapeHeight = ypct / 100 * baseRegion.shapeHeight;

        rect1.rectCenter = new PointF(rect1.shapeWidth * 0.5f, rect1.shapeHeight * 0.5f);

        GridShape rect2 = new GridShape();
        rect2.shapeX = rect1.shapeX + rect1.shapeWidth;
        rect2.shapeY = rect1.shapeY;
        rect2.shapeWidth = baseRegion.shapeWidth - rect1.shapeWidth;
        rect2.shapeHeight = rect1.shapeHeight;

        rect2.rectCenter = new PointF(rect2.shapeWidth * 0.5f, rect2.shapeHeight * 0.5f);

        GridShape rect3 = new GridShape();
        rect3.shapeX = rect2.shapeX;
        rect3.shapeY = rect2.shapeY + rect2.shapeHeight;
        rect3.shapeWidth = rect2.shapeWidth;
        rect3.shapeHeight = baseRegion.shapeHeight - rect1.shapeHeight;

        rect3.rectCenter = new PointF(rect3.shapeWidth * 0.5f, rect3.shapeHeight * 0.5f);

        GridShape rect4 = new GridShape();
        rect4.shapeX = rect1.shapeX;
        rect4.shapeY = rect3.shapeY;
        rect4.shapeWidth = rect1.shapeWidth;
        rect4.shapeHeight = rect3.shapeHeight;

        rect4.rectCenter = new PointF(rect4.shapeWidth * 0.5f, rect4.shapeHeight * 0.5f);

        List<PointF> pointList1 = new ArrayList<>();
        pointList1.add(new PointF(0, 0));
        pointList1.add(new PointF(rect1.shapeWidth, 0));
        pointList1.add(new PointF(rect1.shapeWidth, rect1.shapeHeight));
        pointList1.add(new PointF(0, rect1.shapeHeight));

        List<PointF> pointList2 = new ArrayList<>();
        pointList2.add(new PointF(0, 0));
        pointList2.add(new PointF(rect2.shapeWidth, 0));
        pointList2.add(new PointF(rect2.shapeWidth, rect2.shapeHeight));
        pointList2.add(new PointF(0, rect2.shapeHeight));

        List<PointF> pointList3 = new ArrayList<>();
        pointList3.add(new PointF(0, 0));
        pointList3.add(new PointF(rect3.shapeWidth, 0));
        pointList3.add(new PointF(rect3.shapeWidth, rect3.shapeHeight));
        pointList3.add(new PointF(0, rect3.shapeHeight));

        List<PointF> pointList4 = new ArrayList<>();
        pointList4.add(new PointF(0, 0));
        pointList4.add(new PointF(rect4.shapeWidth, 0));
        pointList4.add(new PointF(rect4.shapeWidth, rect4.shapeHeight));
        pointList4.add(new PointF(0, rect4.shapeHeight));

        rect1.pointList = pointList1;
        rect2.pointList = pointList2;
        rect3.pointList = pointList3;
        rect4.pointList = pointList4;

        list.add(rect1);
        list.add(rect2);
        list.add(rect3);
        list.add(rect4);

        return list;
    }

    //随机选出一个矩形，过小的矩形会被跳过
    private GridShape pickRegion(List<GridShape> li, int stage) {
        // Draws random regions until one has both sides at least minRegionSize; with four regions
        // or fewer, the first draw is taken. Each rejection recurses, so the call depth grows with
        // the number of rejected draws.
        int len = li.size();

        // After as many rejections as there are regions, the limit drops to 70 percent, truncated:
        // 58 becomes 40, then 28, and so on down to 0. At 0 any region with positive sides passes,
        // which bounds the search.
        if (attempts >= len) { // 递归了至少一个循环
            minRegionSize = (int) (minRegionSize * .7f);
            attempts = 0;
        }
        // lastIndex is written only after randomIndex returns, so randomIndex compares against the
        // previous pick and two successive picks differ. Because lastIndex starts at 0, the first
        // pick of a generator is from index 1 upward.
        GridShape rect = li.get(lastIndex = randomIndex(len));

        if (len > 4 && (rect.shapeWidth < minRegionSize || rect.shapeHeight < minRegionSize)) {
            // 如果这个block过小， 重新选
            attempts ++;
            return pickRegion(li, stage - 2);
        } else
            return rect;
    }

    //创建 随机数
    private synchronized int randomIndex(int input) {
        // input must be positive for nextInt; pickRegion passes the region count, which is at
        // least 2 after the stage-0 cut. A draw equal to lastIndex is retried recursively.
        int newIndex = random.nextInt(input);
        // 避免和上次生成一样
        return newIndex == lastIndex ? randomIndex(input) : newIndex;
    }

    //layout的 transform效果
    protected synchronized List<GridShape> transformRegions(List<GridShape> input, boolean convert) {
        // Rotates every shape by the same random multiple of 90 degrees about (50, 50). It then
        // reorders each shape's corners so the list again starts at the new top-left and runs
        // clockwise, and recomputes the shape's bounds. It works on the copies from copy() and
        // assumes four corners per shape.
        int rotatePercent = 0;
        int startOffset = 0;


        Random rand = new Random();
        // nudge 0 leaves the layout unrotated. Each other value pairs an angle with startOffset,
        // the number of floats by which the start of the vertex array moves: each quarter turn
        // moves it by one corner, or two floats. Positive angles turn clockwise on the y-down
        // screen.
        int nudge = rand.nextInt(7);//随机将整个布局旋转，并相应地调整顶点起始位置
        switch (nudge) {
            case 1:
                startOffset = -2;
                rotatePercent = 90;
                break;

            case 2:
                startOffset = -4;
                rotatePercent = 180;
                break;

            case 3:
                startOffset = -6;
                rotatePercent = 270;
                break;

            case 4:
                startOffset = 2;
                rotatePercent = -90;
                break;

            case 5:
                startOffset = 4;
                rotatePercent = -180;
                break;

            case 6:
                startOffset = 6;
                rotatePercent = -270;
                break;
        }
        List<GridShape> newList = new ArrayList<>();
        for (GridShape rect : input) {
            GridShape newRect = rect.copy();

            List<PointF> pList = newRect.pointList;
            // 是否转换坐标系
            if (convert) {
                // The pivot (50, 50) is in square coordinates, so local corners are first offset
                // by shapeX and shapeY; without convert they are rotated as given.
                for (PointF pt : pList) {
                    pt.x += newRect.shapeX;
                    pt.y += newRect.shapeY;
                }
            }
            // Flattens the corners into consecutive x, y pairs, the layout that mapPoints reads.
            int len = pList.size();
            float[] vertex = new float[len * 2];
            for (int i = 0, v = 0; i < len; i++) {
                vertex[v++] = pList.get(i).x;
                vertex[v++] = pList.get(i).y;
            }

            float[] outVertex = vertex.clone();
            Matrix matrix = new Matrix();
            // mapPoints overwrites every entry of outVertex; the clone only supplies an array of
            // the right length.
            matrix.postRotate(rotatePercent, 50f, 50f);

            // 执行转换
            matrix.mapPoints(outVertex, vertex);

            len = outVertex.length;
            List<PointF> outList = new ArrayList<>();
            // Float index where the reordered corner list starts: len + startOffset for positive
            // angles, startOffset for negative ones, 0 without rotation. Example: the left piece
            // of a 62 percent left/right cut has corners (0,0) (62,0) (62,100) (0,100). Turned 90
            // degrees, they become (100,0) (100,62) (0,62) (0,0). limit 8 - 2 = 6 starts at (0,0),
            // giving (0,0) (100,0) (100,62) (0,62), a full-width top band 62 high.
            int limit = rotatePercent > 0 ? len + startOffset : 0 + startOffset;

            for (int i = limit; i < len; ) {
                PointF pt = new PointF(outVertex[i], outVertex[i + 1]);
                xCoords.add(outVertex[i++]);
                yCoords.add(outVertex[i++]);
                outList.add(pt);
            }
            // Wraps round to append the corners that came before limit, so all four are kept in
            // cyclic order.
            for (int j = 0; j < limit; ) {
                PointF pt = new PointF(outVertex[j], outVertex[j + 1]);
                xCoords.add(outVertex[j++]);
                yCoords.add(outVertex[j++]);
                outList.add(pt);
            }

            newRect.pointList = outList;
            // Runs once per shape, right after that shape's vertices were pushed, because it
            // consumes and clears the shared coordinate lists.
            normalizeBounds(newRect);
            newList.add(newRect);
        }
        return newList;
    }

    /**
     * Sets the shape's bounds from the collected rotated vertices, then shifts its corners back to
     * local coordinates. xCoords and yCoords must be non-empty, because Collections.min and max
     * throw on an empty collection. In the rotation example, the minimum x and y are 0 and the
     * bounds become 100 by 62.
     */
    private void normalizeBounds(GridShape rect) {
        rect.shapeX = Collections.min(xCoords);
        rect.shapeY = Collections.min(yCoords);
        rect.shapeWidth = Collections.max(xCoords) - rect.shapeX;
        rect.shapeHeight = Collections.max(yCoords) - rect.shapeY;

        // Cleared before the next shape so its bounds are not mixed with this shape's.
        xCoords.clear();
        yCoords.clear();
        for (PointF point : rect.pointList) {
            point.x -= rect.shapeX;
            point.y -= rect.shapeY;
        }

        //更新中心点
        rect.rectCenter = new PointF(rect.shapeWidth * 0.5f, rect.shapeHeight * 0.5f);
    }

    /**
     * Route codes read by splitByDirection: TBS selects splitTopBottom, LRS splitLeftRight,
     * LRS_TBS splitLeftAndRightStack, TLC splitTopLeftCorner, TBP splitTopPairBottomFull, LPR
     * splitTopFullBottomPair and FQ splitFourQuadrants. TBS and LRS must stay 0 and 1, since
     * pickSplitDirection also uses nextInt(2) directly as a route.
     */
    private static class Route {

        static final int TBS = 0;

        static final int LRS = 1;

        static final int LRS_TBS = 2;

        static final int TLC = 3;

        static final int TBP = 4;

        static final int LPR = 5;

        static final int FQ = 6;
    }
}
