/*
 * Splits a bitmap into connected areas of see-through pixels (alpha at or below a threshold) and
 * stores, for each area, a widened boolean mask with its top-left position. load builds the opaque
 * mask and calls labelRegions. labelRegions scans row by row and calls floodFill on every
 * unlabeled see-through pixel, which writes the next short label into labels and the area into
 * visited. It then measures the area's bounding box from visited, widens the mask by two pixels,
 * clips it to the image and stores it in regions. cropRegion and cropLabel turn a stored mask into
 * a positioned bitmap through a shared pixel buffer.
 */
package com.learn.draw.sub.export;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.learn.draw.sub.data.ArrayPos;
import com.learn.draw.sub.data.PosBitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 给定一个Bitmap，寻找其中的不相交区域，并为其中每一个栏目都打上一个标签
 */
public class RegionLabeler {

    private int width, height;
    /**
     * Both are indexed [x][y]. mask is true for opaque pixels, which act as walls, and visited
     * holds only the area from the latest floodFill.
     */
    private boolean[][] mask, visited;  //visited辅助mask进行操作
    /**
     * 0 means opaque or not yet labeled; areas are numbered from 1.
     */
    private short[][] labels;
    private Stack<Point2> stack;
    /**
     * Maps each label to its widened mask and the image position of the mask's top-left cell.
     */
    private Map<Short, ArrayPos> regions;
    /**
     * One width*height buffer shared by both crop methods and allocated on first use; each call
     * overwrites only its area's rectangle.
     */
    private int[] pixelBuffer;

    public RegionLabeler(Bitmap bitmap, boolean strict) {
        load(bitmap, strict);
    }

    /**
     * A null bitmap returns early and keeps the previous state.
     */
    public void load(Bitmap bitmap, boolean strict) {
        if (bitmap == null) {
            return;
        }
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // A bitmap of another size needs arrays of its own size.
        if (mask != null && (mask.length != width || mask[0].length != height)) {
            mask = visited = null;
            labels = null;
            pixelBuffer = null;
        }
        if (mask == null) {
            mask = new boolean[width][height];
        }
        if (regions == null) {
            regions = new HashMap<Short, ArrayPos>();
        }
        // Reused labels are zeroed because labelRegions treats 0 as unlabeled.
        if (labels == null) {
            labels = new short[width][height];
        } else {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    labels[x][y] = 0;
                }
            }
        }
        //alpha值大于阈值的点视为不透明
        int threshold = strict ? 254 : 100;
        // With strict, only alpha 255 counts as opaque; otherwise alpha 101 and above is opaque,
        // so 100 still belongs to an area.
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                mask[x][y] = Color.alpha(bitmap.getPixel(x, y)) > threshold;
            }
        }
        labelRegions();
    }


    /**
     * Because the scan is row-major, the first unlabeled see-through pixel found is the topmost
     * pixel of its area.
     */
    private void labelRegions() {
        short current = 1;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if (labels[x][y] == 0 && !mask[x][y]) { //如果当前格没有标签以及当前格在原始的bitmap没有被填充的话，指定标签给它
                    // floodFill leaves exactly this area marked in visited, which the box scan
                    // below reads.
                    floodFill(x, y, current);
                    //从起始行往下逐行扫描，求出区域的外接矩形
                    int minX = width - 1, maxX = 0;
                    // The box starts at the seed row, since no pixel of the area can sit in an
                    // earlier row.
                    int maxY = y;
                    boolean some = true;
                    // Walks down one row at a time until a row holds no visited pixel. maxY
                    // therefore ends on that first empty row, or on height-1 when the image ends
                    // first. This works because a connected area covers an unbroken band of rows.
                    while (true) {
                        if (maxY >= height) {
                            maxY = height - 1;
                            break;
                        }
                        boolean in = false;
                        // Tracks runs of visited pixels: minX takes the start of each run, and
                        // maxX the pixel before the run ends. For example, a run over x = 3..5
                        // gives minX 3 and maxX 5.
                        for (int xx = 0; xx < width - 1; ++xx) {
                            if (visited[xx][maxY]) {
                                if (!in) {
                                    if (xx < minX) {
                                        minX = xx;
                                    }
                                    in = true;
                                    some = true;
                                }
                            } else {
                                if (in) {
                                    if (xx > maxX) {
                                        maxX = xx - 1;
                                    }
                                    in = false;
                                }
                            }
                        }

                        // The last column is checked separately because the loop stops one column
                        // short of it. A run still open at width-2 sets maxX to width-2.
                        if (visited[width - 1][maxY]) {
                            if (width - 1 > maxX) {
                                maxX = width - 1;
                            }
                            some = true;
                        } else if (in && width - 2 > maxX) {
                            maxX = width - 2;
                        }

                        //本行没有任何属于该区域的点，扫描结束
                        if (!some) {
                            break;
                        }
                        // Moves down a row and resets some, so the next row has to find its own
                        // pixels.
                        maxY++;
                        some = false;
                    }

                    //四周各留出2格的边距
                    boolean[][] vis = new boolean[maxX - minX + 5][maxY - y + 5];
                    boolean[][] enhancement = new boolean[maxX - minX + 5][maxY - y + 5];

                    for (int xx = minX; xx <= maxX; ++xx) {
                        // Copies the box out of visited, shifted two cells right and down to leave
                        // the margin.
                        System.arraycopy(visited[xx], y, vis[xx - minX + 2], 2, maxY - y + 1);
                    }

                    // Only cells inside the box are computed, so the margin stays false. A cell
                    // becomes true when it, or the cell two steps away in any of the four
                    // directions, is in the area.
                    int w2 = vis.length - 2, h2 = vis[0].length - 2;
                    for (int xx = 2; xx < w2; ++xx) {
                        for (int yy = 2; yy < h2; ++yy) {
                            //从上下左右增强一圈并缓存到相应位置
                            enhancement[xx][yy] = (vis[xx][yy] | vis[xx - 2][yy] | vis[xx][yy - 2] | vis[xx + 2][yy] | vis[xx][yy + 2]);
                        }
                    }


                    // w2 and h2 now hold the last index of enhancement.
                    w2 = enhancement.length - 1;
                    h2 = enhancement[0].length - 1;
                    int left = minX - 2;
                    int cropX, cropY;
                    boolean crop;
                    // The mask starts two pixels left of minX, which falls outside the image when
                    // minX < 2. For example, minX 0 gives left -2 and drops cropX = 2 columns.
                    if (left < 0) {
                        cropX = 2 - minX;
                        crop = true;
                    } else {
                        crop = false;
                        cropX = 0;
                    }

                    // For example, with width 10, minX 5 and maxX 9, w2 starts at 8 and drops by 2
                    // to 6, which is image x = 3 + 6 = 9, the last column.
                    if (maxX + 2 >= width) {
                        w2 -= maxX - width + 3;
                        crop = true;
                    }

                    int top = y - 2;
                    if (top < 0) {
                        cropY = 2 - y;
                        crop = true;
                    } else {
                        cropY = 0;
                    }

                    // Works like the right-edge case, using maxY and height.
                    if (maxY + 2 >= height) {
                        h2 -= maxY - height + 3;
                        crop = true;
                    }

                    //裁掉超出图片边界的部分
                    if (crop) {
                        // Copies the kept columns from cropX to w2 and the kept rows from cropY to
                        // h2, so that every mask cell lies inside the image.
                        boolean[][] reEnhancement = new boolean[w2 - cropX + 1][h2 - cropY + 1];
                        for (int xx = cropX; xx <= w2; ++xx) {
                            System.arraycopy(enhancement[xx], cropY, reEnhancement[xx - cropX], 0, h2 - cropY + 1);
                        }
                        enhancement = reEnhancement;
                    }

                    // left + cropX and top + cropY are never negative, so the position is always a
                    // pixel of the image.
                    regions.put(current, new ArrayPos(enhancement, left + cropX, top + cropY));
                    // current is a short, so after 32767 areas it wraps around to negative labels.
                    current++;
                }
            }
        }
    }

    /**
     * Returns null for a point outside the image or with label 0, meaning opaque or unlabeled.
     * Otherwise it paints the clicked point's area into pixelBuffer in the given color, with 0
     * elsewhere in its rectangle.
     */
    public PosBitmap cropRegion(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= labels.length || y >= labels[0].length) {
            return null;
        }

        short label = labels[x][y];
        if (label == 0) {
            return null;
        }
        ArrayPos pos = regions.get(label);
        boolean[][] mask = pos.getArray();
        if (pixelBuffer == null) {
            pixelBuffer = new int[width * height];
        }
        // Row-major index of the mask's top-left pixel in the buffer; for example, position (3,2)
        // with width 100 gives 203.
        int offset = pos.getY() * width + pos.getX();
        for (short yy = 0; yy < mask[0].length; ++yy) {
            for (short xx = 0; xx < mask.length; ++xx) {
                if (mask[xx][yy]) {
                    pixelBuffer[xx + offset] = color;
                } else {
                    pixelBuffer[xx + offset] = 0;
                }
            }
            offset += width;
        }
        // The same offset and a stride of width make createBitmap read back exactly the rectangle
        // just written.
        return new PosBitmap(pos.getX(), pos.getY(), Bitmap.createBitmap(pixelBuffer, pos.getY() * width + pos.getX(), width, mask.length, mask[0].length, Bitmap.Config.ARGB_8888), false);
    }

    /**
     * Out-of-range points return 0, the same as an opaque or unlabeled pixel.
     */
    public Short getLabel(int x, int y) {
        if (x < 0 || y < 0 || x >= labels.length || y >= labels[0].length) {
            return 0;
        }
        return labels[x][y];
    }

    /**
     * Works like cropRegion but paints in opaque black and takes the label directly. The label
     * must be a key of regions; there is no bounds or zero check.
     */
    public PosBitmap cropLabel(Short label) {
        ArrayPos pos = regions.get(label);
        boolean[][] mask = pos.getArray();
        if (pixelBuffer == null) {
            pixelBuffer = new int[width * height];
        }
        int offset = pos.getY() * width + pos.getX();
        for (short y = 0; y < mask[0].length; ++y) {
            for (short x = 0; x < mask.length; ++x) {
                if (mask[x][y]) {
                    pixelBuffer[x + offset] = 0xff000000;
                } else {
                    pixelBuffer[x + offset] = 0;
                }
            }
            offset += width;
        }
        return new PosBitmap(pos.getX(), pos.getY(), Bitmap.createBitmap(pixelBuffer, pos.getY() * width + pos.getX(), width, mask.length, mask[0].length, Bitmap.Config.ARGB_8888), false);
    }

    //Flood Fill算法（洪水泛滥），作用是寻找出与起始点所相连的所有点，即相互连通
    public void floodFill(int startX, int startY, short label) {
        if (visited == null) {
            visited = new boolean[width][height];
        } else {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    visited[x][y] = false;
                }
            }
        }
        if (stack == null) {
            stack = new Stack<Point2>();
        } else {
            stack.clear();
        }

        stack.push(new Point2(startX, startY));
        while (!stack.isEmpty()) {
            Point2 p = stack.pop();
            // A point can be pushed more than once before its span is filled, so repeated points
            // are skipped here.
            if (visited[p.x][p.y]) {
                continue;
            }
            //向左右扩散，直到遇到被填充的点或出界
            int l = p.x - 1;
            // The edge of the array ends the walk through the index exception; l is then -1, and
            // the increment below brings it to 0.
            try {
                while (true) {
                    if (!mask[l][p.y]) {
                        --l;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                //界外
            }
            l += 1;

            int r = p.x + 1;
            // The right walk works the same way: reaching width throws, and the decrement leaves r
            // at width-1.
            try {
                while (true) {
                    if (!mask[r][p.y]) {
                        ++r;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                //界外
            }
            r -= 1;

            for (int x = l; x <= r; ++x) {
                visited[x][p.y] = true;
                labels[x][p.y] = label;
            }

            // Pushes the right end of each unvisited see-through run under the span, plus r
            // itself. Popping one seed then fills the whole run. For example, a span 2..6 over a
            // row see-through at 2..3 and 5..7 pushes 3 and 6.
            if (p.y < height-1) {
                for (int x = l; x < r; x++) {
                    if (!(mask[x][p.y + 1] | visited[x][p.y + 1]) & mask[x+1][p.y+1]) {
                        stack.push(new Point2(x, p.y + 1));
                    }
                }
                if (!(mask[r][p.y + 1] | visited[r][p.y + 1])) {
                    stack.push(new Point2(r, p.y + 1));
                }
            }
            // Seeds the row above with the same rule.
            if (p.y > 0) {
                for (int x = l; x < r; x++) {
                    if (!(mask[x][p.y - 1] | visited[x][p.y - 1]) & mask[x+1][p.y-1]) {
                        stack.push(new Point2(x, p.y - 1));
                    }
                }
                if (!(mask[r][p.y - 1] | visited[r][p.y - 1])) {
                    stack.push(new Point2(r, p.y - 1));
                }
            }
        }
    }

    /**
     * A pixel coordinate held on floodFill's work stack.
     */
    private class Point2 {
        public int x, y;

        public Point2(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
