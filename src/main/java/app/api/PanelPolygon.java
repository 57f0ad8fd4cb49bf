/*
 * Stores a panel outline as an ordered point list and maps it onto the screen. computeBounds finds
 * the extreme points and a uniform scale that fits the panel within a share of the screen.
 * fitToBounds shifts the outline to the origin, scales and centers it, and orderPoints rotates the
 * result to start at the topmost point with a consistent winding. computeBounds leaves its results
 * in fields that fitToBounds and orderPoints read, and fitToBounds calls it first for that reason.
 */
package app.api;

import android.graphics.Point;

import java.util.Vector;

public class PanelPolygon {

    public Vector<Point> points = new Vector();

    /**
     * Arithmetic mean of the vertices using integer division: (0,0), (3,0), (3,4) gives (2,1). An
     * empty vector throws ArithmeticException from dividing by zero.
     */
    public static Point centroid(Vector<Point> points) {
        Point centroid = new Point();
        centroid.x = 0;
        centroid.y = 0;
        for(int i = 0; i < points.size(); ++i) {
            centroid.x += points.get(i).x;
            centroid.y += points.get(i).y;
        }
        centroid.x /= points.size();
        centroid.y /= points.size();
        return centroid;
    }

    /**
     * Shoelace formula, where the modulo pairs the last point with the first. For (0,0), (2,0),
     * (2,2) the terms are 0, 4 and 0, giving 2. Each product is computed in int before being added
     * to the float.
     */
    public static float signedArea(Vector<Point> points) {
        float area = 0.0F;

        for(int i = 0; i < points.size(); ++i) {
            area += points.get(i).x * points.get((i + 1) % points.size()).y - points.get((i + 1) % points.size()).x * points.get(i).y;
        }

        area /= 2.0F;
        return area;
    }

    public void addPoint(Point point) {
        this.points.add(point);
    }

    public Point getCenter() {
        return centroid(this.points);
    }

    public float scale = 0.0F;
    public int minXIndex = 0;
    public int maxXIndex = 0;
    public int minYIndex = 0;
    public int maxYIndex = 0;
    public float minX = 0.0F;
    public float minY = 0.0F;

    /**
     * maxw and maxh are the source image size, and maxPrcntWidth applies to both axes. For
     * example, an x span of 600 in maxw 1200 on a 1080 screen at 0.9 gives 600/1200*1080*0.9 =
     * 486. A y span of 800 in maxh 1600 on a 1920 screen gives 864, below the screenH-140 cap.
     * scale is min(486/600, 864/800) = 0.81, which keeps the aspect ratio. Ties keep the earliest
     * index, since only strictly smaller or larger values replace it.
     */
    public final void computeBounds(int maxw, int maxh, int screenW, int screenH, float maxPrcntWidth) {
        this.minX = this.points.get(0).x;
        float maxX = this.points.get(0).x;
        this.minY = this.points.get(0).y;
        float maxY = this.points.get(0).y;

        for(int i = 1; i < this.points.size(); ++i) {
            if (this.points.get(i).x < this.minX) {
                this.minX = this.points.get(i).x;
                this.minXIndex = i;
            }

            if (this.points.get(i).x > maxX) {
                maxX = this.points.get(i).x;
                this.maxXIndex = i;
            }

            if (this.points.get(i).y < this.minY) {
                this.minY = this.points.get(i).y;
                this.minYIndex = i;
            }

            if (this.points.get(i).y > maxY) {
                maxY = this.points.get(i).y;
                this.maxYIndex = i;
            }
        }

        int deltaX = (int)((float)Math.abs(this.points.get(this.maxXIndex).x - this.points.get(this.minXIndex).x) / (float)maxw * (float)screenW * maxPrcntWidth);
        deltaX = Math.min(deltaX, screenW);
        int deltaY = (int)((float)Math.abs(this.points.get(this.maxYIndex).y - this.points.get(this.minYIndex).y) / (float)maxh * (float)screenH * maxPrcntWidth);
        deltaY = Math.min(deltaY, screenH - 140);
        this.scale = Math.min((float)deltaX / (float)Math.abs(this.points.get(this.maxXIndex).x - this.points.get(this.minXIndex).x), (float)deltaY / (float)Math.abs(this.points.get(this.maxYIndex).y - this.points.get(this.minYIndex).y));
    }

    /**
     * Returns true when at least one consecutive pair of non-null points differs. Fewer than two
     * points gives false, and the last-to-first pair is not checked.
     */
    public boolean isValid() {
        for(int i = 0; i < this.points.size() - 1; ++i) {
            Point p1 = this.points.get(i);
            Point p2 = this.points.get(i + 1);
            if (p1 != null && p2 != null && (p1.x != p2.x || p1.y != p2.y)) {
                return true;
            }
        }

        return false;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Continuing the computeBounds example, the 600 span scales to 486, so paddingX = (1080-486)/2
     * = 297 and the panel is centered horizontally. The result is a new vector; points keeps the
     * source coordinates.
     */
    public Vector<Point> fitToBounds(int maxw, int maxh, int screenW, int screenH, float maxPrcntWidth) {
        this.computeBounds(maxw, maxh, screenW, screenH, maxPrcntWidth);
        int paddingX = (int)((float)Math.abs(this.points.get(this.maxXIndex).x - this.points.get(this.minXIndex).x) * this.scale);
        int paddingY = (int)((float)Math.abs(this.points.get(this.maxYIndex).y - this.points.get(this.minYIndex).y) * this.scale);
        paddingX = (int)((float)(screenW - paddingX) / 2.0F);
        paddingY = (int)((float)(screenH - paddingY) / 2.0F);
        Vector<Point> fitPoints = new Vector();

        for(int i = 0; i < this.points.size(); ++i) {
            Point p = new Point();
            p.x = this.points.get(i).x;
            p.y = this.points.get(i).y;
            p.x = (int)((float)p.x - this.minX);
            p.x = (int)((float)p.x * this.scale);
            p.x += paddingX;
            p.y = (int)((float)p.y - this.minY);
            p.y = (int)((float)p.y * this.scale);
            p.y += paddingY;
            fitPoints.add(p);
        }

        return this.orderPoints(fitPoints);
    }



    /**
     * Starts at minYIndex, the topmost point. A negative signed area walks the indexes downward
     * and wraps; otherwise they walk upward. With 4 points and minYIndex 2, that gives 2,1,0,3 or
     * 2,3,0,1. The sign comes from this.points, so unsortedPoints must match it in length and
     * index order, as fitToBounds supplies.
     */
    public final Vector<Point> orderPoints(Vector<Point> unsortedPoints) {
        Vector<Point> orderedPoints = new Vector();
        int i;
        if (signedArea(this.points) < 0.0F) {
            for(i = this.minYIndex; i > -1; --i) {
                orderedPoints.add(unsortedPoints.get(i));
            }

            for(i = this.points.size() - 1; i > this.minYIndex; --i) {
                orderedPoints.add(unsortedPoints.get(i));
            }
        } else {
            for(i = this.minYIndex; i < this.points.size(); ++i) {
                orderedPoints.add(unsortedPoints.get(i));
            }

            for(i = 0; i < this.minYIndex; ++i) {
                orderedPoints.add(unsortedPoints.get(i));
            }
        }

        return orderedPoints;
    }
}
