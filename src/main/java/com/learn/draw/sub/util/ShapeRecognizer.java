/*
 * Classifies a hand-drawn stroke, given as a list of points, as a closed polygon of three or four
 * corners, an oval, or a straight line, and builds an android Path and bounds for it. recognize is
 * the entry point: it calls tryRecognize and, when that yields null, falls back to a line from the
 * first to the last point. tryRecognize removes repeated points, trims the stroke to where it
 * comes closest to meeting itself, and decides whether it is closed. findCandidates, findCandidate
 * and measureClosure then locate corners by the cosine of the angle at each point, computed by
 * signedCurvature, and the number of corners picks the shape. bearing and sideOf compare the turn
 * side of corners found in one pass.
 */
package com.learn.draw.sub.util;

import android.graphics.Path;
import android.graphics.RectF;

import com.learn.draw.sub.data.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 模拟形状识别的工具
 */

public class ShapeRecognizer {
    /**
     * Shape type codes chosen from the corner count in tryRecognize; NONE makes it return null.
     */
    private static final int CIRCLE = 0;
    private static final int TRIANGLE = 1;
    private static final int SQUARE = 2;
    private static final int NONE = 3;

    /**
     * Result of recognition: path holds the outline, bounds its box, and for ovals center and
     * rotation in degrees; the constructor leaves an empty path, zero rotation and a center at the
     * origin.
     */
    public static class Shape
    {
        public float rotation;
        public RectF bounds;
        public Path path;
        public Point center;
        public Shape()
        {
            rotation = 0;
            bounds = new RectF();
            path = new Path();
            center = new Point(0,0);
        }
    }

    /**
     * One detected corner: startIndex is the corner point's index in the list it was found in,
     * endIndex the index of the forward neighbour used to measure it, and score the cosine of the
     * angle there, so higher means sharper.
     */
    private static class Candidate
    {
        public int startIndex;
        public int endIndex;
        public float score;
    }

    /**
     * Orders candidates by descending score, so the sharpest corner comes first; it never returns
     * 0, and a tie yields 1.
     */
    private static class ScoreComparator implements Comparator
    {
        public int compare(Object l, Object r)
        {
            return compareByScore((Candidate)l, (Candidate)r);
        }
        public int compareByScore(Candidate l, Candidate r)
        {
            return l.score > r.score ? -1 : 1;
        }
    }

    /**
     * Orders candidates by ascending startIndex, which is the order the corners occur along the
     * stroke.
     */
    private static class IndexComparator implements Comparator
    {
        public int compare(Object l, Object r)
        {
            return compareByStart((Candidate)l, (Candidate)r);
        }
        public int compareByStart(Candidate l, Candidate r)
        {
            return l.startIndex < r.startIndex ? -1 : 1;
        }
    }

    /**
     * Needs at least one point: when tryRecognize returns null, including for fewer than four
     * points, the fallback reads the first and last points, so an empty list throws.
     */
    public static Shape recognize(ArrayList<Point> input)
    {
        Shape result = ShapeRecognizer.tryRecognize(input);
        if(result != null)
            return result;

        // Fallback result: a single segment from the first to the last point, whose box is taken
        // from those two points only.
        result = new Shape();
        //旋转角度的基准线
        result.path.moveTo(input.get(0).getX(),input.get(0).getY());
        result.path.lineTo(input.get(input.size()-1).getX(),input.get(input.size()-1).getY());

        float left;
        float top;
        float right;
        float bottom;
        float startX = input.get(0).getX();
        float startY = input.get(0).getY();

        left = startX < input.get(input.size()-1).getX() ? startX : input.get(input.size()-1).getX();
        top = startY < input.get(input.size()-1).getY() ? startY : input.get(input.size()-1).getY();
        right = startX > input.get(input.size()-1).getX() ? startX : input.get(input.size()-1).getX();
        bottom = startY > input.get(input.size()-1).getY() ? startY : input.get(input.size()-1).getY();
        result.bounds.set(left,top,right,bottom);
        return result;

    }

    /**
     * Returns null when no shape fits; for an open stroke without corners it returns the same
     * straight line that recognize falls back to.
     */
    public static Shape tryRecognize(ArrayList<Point> input)
    {
        Shape result;
        if (input == null || input.size() < 4)
        {
            return null;
        }
        // Works on a copy: repeated points and the ends outside the closing pair are removed.
        input = new ArrayList<>(input);

        int i;
        int startPoint = 0;
        int stopPoint = 1;

        // Squared distances: furthest and secondFurthest track the widest point pair before and
        // after trimming, shortest the smallest gap between the stroke's head and tail.
        float furthest = 0;
        float secondFurthest = 0;
        float shortest = Float.MAX_VALUE;

        //预处理 - 去除连续的重复点并计算包围盒
        float boundsMaxX = input.get(input.size()-1).getX();
        float boundsMaxY = input.get(input.size()-1).getY();
        float boundsMinX = boundsMaxX;
        float boundsMinY = boundsMaxY;

        // Walks backwards so removing index i leaves the already checked points after it in place;
        // the last point seeds the bounds, and a dropped point equals its kept neighbour, so the
        // box is unaffected.
        i = input.size()-2;
        for (;i >= 0; i--)
        {
            if (input.get(i).getX() == input.get(i+1).getX() && input.get(i).getY() == input.get(i+1).getY())
                input.remove(i);
            else
            {
                boundsMaxX = boundsMaxX > input.get(i).getX() ? boundsMaxX : input.get(i).getX();
                boundsMaxY = boundsMaxY > input.get(i).getY() ? boundsMaxY : input.get(i).getY();
                boundsMinX = boundsMinX < input.get(i).getX() ? boundsMinX : input.get(i).getX();
                boundsMinY = boundsMinY < input.get(i).getY() ? boundsMinY : input.get(i).getY();
            }

        }


        // Finds the widest pair by brute force over all pairs; strict > keeps the first of several
        // equally long pairs.
        int j =0;
        for (i = 0; i < input.size(); i++)
        {
            for (j = i+1; j < input.size(); j++)
            {
                float s = squaredDistance(input.get(i), input.get(j));
                if (s > furthest)
                {
                    furthest = s;
                    startPoint = i;
                    stopPoint = j;
                }
            }
        }

        // If the widest pair touches either end, or none was found, the head and tail regions are
        // split at thirds of the list instead, e.g. 9 points give 3 and 6.
        if (startPoint == 0 || stopPoint == input.size() - 1)
        {
            startPoint = input.size() / 3;
            stopPoint = 2 * input.size()  / 3;
        }

        //首尾两段中距离最近的一对点
        int closestEnd = input.size() - 1;
        // Compares points 0 to startPoint against stopPoint to the end for the closest pair, which
        // marks where the stroke meets or nearly meets itself.
        int closestStart = 0;
        for (i = 0; i <= startPoint; i++)
        {
            for (j = stopPoint; j < input.size(); j++)
            {
                float s = squaredDistance(input.get(i), input.get(j));
                if (s < shortest)
                {
                    shortest = s;
                    closestStart = i;
                    closestEnd = j;
                }
            }
        }

        
        // Points beyond the closing pair are moved out in their original order: trailing gets
        // those after closestEnd, leftover those before closestStart, so input then runs from
        // closestStart to closestEnd.
        ArrayList<Point> leftover = new ArrayList<Point>();
        ArrayList<Point> trailing = new ArrayList<Point>();

        // Removes from the end first so the indices below i stay valid.
        for (i = input.size() - 1; i > closestEnd; i--)
        {
            trailing.add(0, input.get(i));
            input.remove(i);

        }

        for (i = closestStart - 1; i >= 0; i--)
        {
            leftover.add(0, input.get(i));
            input.remove(i);
        }



        // Recomputes the widest pair on the trimmed stroke; startPoint and stopPoint now index
        // this shorter list and later give the oval's long axis.
        for (i = 0; i < input.size(); i++)
        {
            for (j = i + 1; j < input.size(); j++)
            {
                float s = squaredDistance(input.get(i), input.get(j));
                if (s > secondFurthest)
                {
                    secondFurthest = s;
                    startPoint = i;
                    stopPoint = j;
                }
            }
        }
        // Bounding box area of the deduplicated stroke; it scales every distance threshold below.
        float area = (boundsMaxX - boundsMinX) * (boundsMaxY - boundsMinY);
        // Closed when the squared gap is under a ninth of the area: for a 90 by 90 box, area 8100,
        // any gap shorter than 30 counts.
        boolean isClosed = (shortest < area / 9);

        // A cut-off end of more than four points with a clear bend (cosine above -0.9, an angle
        // under about 154 degrees) stops recognition.
        if((leftover.size() > 4) && (ShapeRecognizer.findCandidates(leftover, area, -0.9f, 1, null).size() > 0))
        {
            return null;
        }
        if((trailing.size() > 4) && (ShapeRecognizer.findCandidates(trailing,area, -0.9f, 1, null).size() > 0))
        {
            return null;
        }

        // Zero means no turn side is fixed yet when passed to findCandidates and measureClosure.
        Integer clockwise = new Integer(0);
        if (isClosed)
        {
            // Corners with an angle under 135 degrees (cosine above -0.707); null means two
            // corners turned different ways.
            List<Candidate> candidates = ShapeRecognizer.findCandidates(input, area,  -0.707f, 1.0f, clockwise);

            // Cosine of the angle at the seam where the stroke's end meets its start; -2 means it
            // could not be measured or the turn side disagreed.
            float endCurvature = ShapeRecognizer.measureClosure(input, area, clockwise);
            if ((endCurvature == -2.0f) || candidates == null)
            {
                return null;
            }
            // A sharp enough seam counts as a corner at index 0, since the trimmed stroke starts
            // at the seam.
            if (endCurvature > -0.707f)
            {
                Candidate seamCorner = new Candidate();
                seamCorner.startIndex = 0;
                seamCorner.score = endCurvature;
                candidates.add(seamCorner);
            }

            // Removes a candidate only when the one right after it has the same startIndex.
            for (i = candidates.size() - 2; i >= 0; i--)
            {
                if (candidates.get(i).startIndex == candidates.get(i+1).startIndex)
                {
                    candidates.remove(i);
                }
            }

            // After sorting by score, element 0 is the sharpest corner; with one or two corners
            // the shape is an oval only if even that corner is gentle: cosine under 0.5 (angle
            // over 60 degrees) for one, under 0.707 (over 45 degrees) for two.
            Collections.sort(candidates, new ScoreComparator());
            int shapeType;
            switch (candidates.size())
            {
                case 4:
                    shapeType = SQUARE;
                    break;
                case 3:
                    shapeType = TRIANGLE;
                    break;
                case 2:
                    shapeType = (candidates.get(0).score < 0.707f) ? CIRCLE : NONE;
                    break;
                case 1:
                    shapeType = (candidates.get(0).score < 0.5f) ? CIRCLE : NONE;
                    break;
                case 0:
                    shapeType = CIRCLE;
                    break;
                default:
                    shapeType = NONE;
                    break;
            }

            // Back to stroke order so the polygon visits its corners along the stroke rather than
            // by sharpness.
            Collections.sort(candidates, new IndexComparator());

            switch (shapeType)
            {
                case NONE:
                    return null;

                case TRIANGLE:
                case SQUARE:
                    // Polygon through each corner point in stroke order; bounds are the whole
                    // stroke's box.
                    Shape shape = new Shape();
                    shape.bounds.set(boundsMinX,boundsMinY,boundsMaxX,boundsMaxY);

                    shape.path.moveTo(input.get(candidates.get(0).startIndex).getX(),input.get(candidates.get(0).startIndex).getY());


                    for (i = 1; i < candidates.size(); i++)
                    {
                        shape.path.lineTo(input.get(candidates.get(i).startIndex).getX(),input.get(candidates.get(i).startIndex).getY());
                    }
                    shape.path.close();//封闭第一条边和最后一条边
                    return shape;

                case CIRCLE:
                    // Center is the midpoint of the widest pair, whose length becomes the oval's
                    // long axis.
                    Point center = new Point((input.get(startPoint).getX() + input.get(stopPoint).getX()) / 2
                        ,(input.get(startPoint).getY() + input.get(stopPoint).getY()) / 2);


                    // For the short axis, the point nearest the center is found on each side of
                    // the widest pair: one among indices startPoint to stopPoint, one among the
                    // rest.
                    double empChordStart = Integer.MAX_VALUE;
                    double empChordEnd = Integer.MAX_VALUE;
                    int empChordStartIndex = 0;
                    int empChordEndIndex = 0;
                    for (i = 0; i < input.size(); i++)
                    {
                        float s = squaredDistance(center, input.get(i));
                        if (i >= startPoint && i <= stopPoint)
                        {
                            if (s < empChordEnd)
                            {
                                empChordEnd = s;
                                empChordEndIndex = i;
                            }
                        }
                        else
                        {
                            if (s < empChordStart)
                            {
                                empChordStart = s;
                                empChordStartIndex = i;
                            }
                        }
                    }


                    // Short axis is the sum of those two distances to the center.
                    double empDiam = Math.sqrt(squaredDistance(input.get(empChordStartIndex), center)) + Math.sqrt(squaredDistance(input.get(empChordEndIndex), center));
                    double chordLength = Math.sqrt(squaredDistance(input.get(startPoint), input.get(stopPoint)));
                    shape = new Shape();
                    shape.center = center;
                    // The oval is built upright, chordLength tall and empDiam wide; rotation is
                    // the angle between the chord and the vertical from acos of its vertical
                    // extent over its length, e.g. 0 for a vertical chord and 90 for a horizontal
                    // one.
                    double rotation = Math.abs(input.get(startPoint).getY() - input.get(stopPoint).getY());

                    shape.rotation = (float)(Math.acos(rotation/chordLength) * 180 / Math.PI);

                    RectF oval = new RectF();
                    oval.set(center.getX() - (float)empDiam/2,center.getY() - (float)chordLength/2,center.getX() + (float)empDiam/2,center.getY() + (float)chordLength/2);

                    shape.path.addOval(oval, Path.Direction.CW);

                    // The sign is flipped when the chord's x and y differences share a sign, i.e.
                    // it slants with x and y rising together.
                    if ((input.get(startPoint).getX() - input.get(stopPoint).getX()) / (input.get(startPoint).getY() - input.get(stopPoint).getY()) > 0)
                    {
                        shape.rotation *= -1;
                    }
                    // Bounds form a square whose side is the long axis, centred on the oval.
                    shape.bounds.set(center.getX() - (float)chordLength/2,center.getY() - (float)chordLength/2,center.getX() + (float)chordLength/2,center.getY() + (float)chordLength/2);
                    return shape;

                default:
                    return null;



            }
        }
        else
        {
            // Open stroke: the cut-off ends are restored and the whole stroke checked for any bend
            // under about 172 degrees (cosine above -0.99), without a turn side check; only a
            // stroke with none is kept, as a line from first to last point.
            input.addAll(0,leftover);
            input.addAll(trailing);
            List<Candidate> candidates = ShapeRecognizer.findCandidates(input, area, -0.99f, 1.0f, null);
            if(candidates.size() == 0)
            {
                result = new Shape();
                //旋转角度的基准线
                result.path.moveTo(input.get(0).getX(),input.get(0).getY());
                result.path.lineTo(input.get(input.size()-1).getX(),input.get(input.size()-1).getY());

                float left;
                float top;
                float right;
                float bottom;
                float startX = input.get(0).getX();
                float startY = input.get(0).getY();

                left = startX < input.get(input.size()-1).getX() ? startX : input.get(input.size()-1).getX();
                top = startY < input.get(input.size()-1).getY() ? startY : input.get(input.size()-1).getY();
                right = startX > input.get(input.size()-1).getX() ? startX : input.get(input.size()-1).getX();
                bottom = startY > input.get(input.size()-1).getY() ? startY : input.get(input.size()-1).getY();
                result.bounds.set(left,top,right,bottom);
                return result;
            }
            return null;
        }
    }

    /**
     * Returns corners in index order. At each point at least a hundredth of sqrt(area) from the
     * first point, it takes neighbours a tenth of sqrt(area) away on each side (area 10000 gives 1
     * and 10), and when the cosine there lies strictly between min and max asks findCandidate for
     * the sharpest point up to the forward neighbour.
     */
    private static List<Candidate> findCandidates(List<Point>  input, float area, float min, float max, Integer clockwise)
    {
        // origin stays the first point throughout, so only points very close to the start are
        // skipped.
        Point origin = input.get(0);
        List<Candidate> result = new ArrayList<Candidate>();
        //前后参考点；未找到新的参考点时沿用之前的值
        Point before = null;
        Point after = null;
        for (int i = 1; i < input.size(); i++)
        {
            if (squaredDistance(origin, input.get(i)) >= area / 10000)
            {
                // Backward search stops before index 0; if no point is far enough, before keeps
                // its previous value.
                for (int j = i - 1; j > 0; j--)
                {
                    if (squaredDistance(input.get(j), input.get(i)) >= area / 100)
                    {
                        before = input.get(j);
                        break;
                    }
                }
                int end;
                for (end = i + 1; end < input.size(); end++)
                {
                    if (squaredDistance(input.get(end), input.get(i)) >= area / 100)
                    {
                        after = input.get(end);
                        break;
                    }
                }

                // Without a back neighbour no angle can be measured; after is cleared so a stale
                // one is not reused.
                if (before == null)
                {
                    after = null;
                }
                else
                {
                    // No forward neighbour means the rest of the stroke is too short, so the
                    // corners found so far are returned.
                    if (after == null)
                    {
                        return result;
                    }
                    float s = signedCurvature(before, input.get(i), after);
                    if (s > min && s < max)
                    {
                        ShapeRecognizer.Candidate candidate = ShapeRecognizer.findCandidate(input, i, end, area);
                        if (candidate == null)
                        {
                            // continue skips the reset below, so before and after carry over to
                            // the next point.
                            continue;
                        }

                        // Turn side comes from the bearings of before-to-point and
                        // before-to-after; the first corner sets it in the local parameter and
                        // each later one must match, else null is returned.
                        if (clockwise != null)
                        {
                            double angle1 = ShapeRecognizer.bearing(input.get(i).getX() - before.getX(), input.get(i).getY() - before.getY());
                            double angle2 = ShapeRecognizer.bearing(after.getX() - before.getX(), after.getY() - before.getY());
                            if ((int)clockwise == 0)
                            {
                                clockwise = sideOf(angle1, angle2);
                            }
                            else if ((int)clockwise != sideOf(angle1, angle2))
                            {
                                return null;
                            }
                        }

                        result.add(candidate);
                        // Jumps past the corner's forward neighbour so the same corner is not
                        // found again; the loop's increment then resumes two points after it.
                        if (candidate.endIndex != 0)
                        {
                            i = candidate.endIndex + 1;
                            if (i == input.size())
                            {
                                return result;
                            }
                        }
                    }
                    before = null;
                    after = null;
                }
            }
        }

        return result;


    }


    /**
     * Scans from startIndex up to, not including, stopIndex for the point with the largest cosine,
     * using neighbours a third of sqrt(area) away (squared area/9), so the corner is judged at a
     * larger scale than in findCandidates; points closer than a hundredth of sqrt(area) to the
     * last examined one are skipped.
     */
    private static Candidate findCandidate(List<Point> input, int startIndex, int stopIndex, float area)
    {
        int prev = 0;
        int next = 0;
        ShapeRecognizer.Candidate candidate = new ShapeRecognizer.Candidate();
        Point candidatePoint = input.get(0);
        float s =0;
        float maxcurvature = -1;
        for (int i = startIndex; i < stopIndex; i++)
        {
            if (squaredDistance(candidatePoint, input.get(i)) >= area / 10000)
            {
                for (prev = i - 1; prev > 0; prev--)
                {
                    if (squaredDistance(input.get(prev), input.get(i)) >= area / 9)
                    {
                        break;
                    }
                }
                for (next = i + 1; next < input.size() ; next++)
                {
                    if (squaredDistance(input.get(next), input.get(i)) >= area / 9)
                    {
                        break;
                    }
                }
                // prev reaching 0 means no far enough back point, and such a point is not
                // examined.
                if (prev != 0)
                {
                    // With no far enough forward point the scan stops and returns the candidate as
                    // it stands, which may still hold index 0 and score 0.
                    if (next == input.size())
                    {
                        return candidate;
                    }
                    s = ShapeRecognizer.signedCurvature(input.get(prev), input.get(i), input.get(next));
                    // Starting maxcurvature at -1 accepts any angle except a perfectly straight
                    // one.
                    if (s > maxcurvature)
                    {
                        candidate.startIndex = i;
                        candidate.endIndex = next;
                        candidate.score = s;
                        maxcurvature = s;
                    }

                    candidatePoint = input.get(i);
                }

            }
        }

        // startIndex 0 means no point was accepted.
        if (candidate.startIndex == 0)
        {
            return null;
        }
        return candidate;
    }

    /**
     * head is the first point a quarter of sqrt(area) from the start (squared area/16), tail the
     * last such point before the end, shifted by start minus end so it sits before the start as it
     * sat before the end; the result is the cosine at the start between them, or -2 when either is
     * missing or the turn side disagrees.
     */
    private static float measureClosure(List<Point> input, float area , Integer clockwise)
    {
        int i;
        int j;
        Point head = null;
        Point tail = null;

        for (i = 1; i < input.size(); i++)
        {
            if (squaredDistance(input.get(0), input.get(i)) >= area / 16)
            {
                head = input.get(i);
                break;
            }
        }

        for (j = input.size() - 2; j> 0; j--)
        {
            if (squaredDistance(input.get(input.size() - 1), input.get(j)) >= area / 16)
            {
                tail = new Point();
                //关闭处
                tail.setX(input.get(j).getX() - input.get(input.size() - 1).getX() + input.get(0).getX());
                tail.setY(input.get(j).getY() - input.get(input.size() - 1).getY() + input.get(0).getY());
                break;
            }
        }

        if (head == null || tail == null)
        {
            return -2;
        }
        else if (clockwise != null)
        {
            double angle1 = ShapeRecognizer.bearing(input.get(0).getX() - tail.getX(), input.get(0).getY() - tail.getY());
            double angle2 = ShapeRecognizer.bearing(head.getX() - tail.getX(), head.getY() - tail.getY());
            if ((int)clockwise == 0)
            {
                clockwise = sideOf(angle1, angle2);
            }
            else if ((int)clockwise != sideOf(angle1, angle2))
            {
                return -2;
            }

        }

        return ShapeRecognizer.signedCurvature(tail, input.get(0), head);
    }

    /**
     * Cosine of the angle at b by the law of cosines: sum is twice |ab||bc| times that cosine.
     * Points (0,0),(10,0),(20,0) give sum -200 and -1; (0,0),(10,0),(10,10) give sum 0 and 0; a
     * hairpin gives near 1. b must differ from a and c, or the division is by zero.
     */
    private static float signedCurvature(Point a, Point b, Point c)
    {
        float aSquared = squaredDistance(a, b);
        float bSquared = squaredDistance(b, c);
        float sum = aSquared + bSquared - squaredDistance(a, c);

        return (sum > 0 ? 1 : -1) * (float)Math.sqrt((double)(sum * sum) / (4 * aSquared * bSquared));
    }

    /**
     * Squared distance in float; callers compare it against area-scaled squared thresholds,
     * avoiding square roots.
     */
    private static float squaredDistance(Point a, Point b)
    {
        return (float)((a.getX() - b.getX()) * (a.getX() - b.getX()) + (a.getY() - b.getY()) * (a.getY() - b.getY()));
    }


    /**
     * atan2 with dx first measures the angle from the positive y axis toward positive x, in
     * degrees, moved into 0 to 360: (1,0) gives 90, (0,-1) gives 180, (-1,0) gives 270.
     */
    private static double bearing(double dx, double dy)
    {
        double angle = (Math.atan2(dx, dy) * 180 / Math.PI);
        if (angle < 0)
        {
            angle += 360;
        }
        return angle;
    }

    //比较两个方位角的转向：1 和 2 表示两种转向，相差 0 或 180 度时返回 0
    private static int sideOf(double angle1, double angle2)
    {
        // Result is 1 when angle2 lies less than 180 degrees ahead of angle1 in increasing
        // degrees, wrapping past 360: angle1 10 with angle2 50 gives 1, and angle1 350 with angle2
        // 10 also gives 1.
        if (angle1 > angle2)
        {
            return (angle1 - angle2 < 180) ? 2 : ((angle1 - angle2 > 180) ? 1 : 0);
        }
        else if (angle2 > angle1)
        {
            return (angle2 - angle1 < 180) ? 1 : ((angle2 - angle1 > 180) ? 2 : 0);
        }
        return 0;
    }
}
