/*
 * Holds a polygon of integer points, added one at a time with addPoint, and fits it into a view.
 * getMaskPolygon first calls computeScaleValue, which finds the extreme points and a raw-to-view
 * scale. It then maps every point into view coordinates, centred in the view, and passes the
 * result to standardize. standardize reorders the points so they start at the topmost vertex with
 * a fixed winding. getScaleValue reports the scale from the most recent getMaskPolygon call, and
 * the static helpers measure turning, signed area and centroid of any point list.
 */
package com.obvovan.api;

import android.graphics.Point;

import java.util.Vector;

public class Panel
{

	/**
	 * Sentinel returned by pathAngle when the path has too few points.
	 */
	private static final int INVALID_PATH_ANGLE = -99999999;
	/**
	 * Fewest points pathAngle accepts.
	 */
	private static final int INVALID_POLYGON_SIZE = 3;
	/**
	 * View pixels removed from the available height when the polygon is fitted.
	 */
	private static final int POPUP_WINDOWS_HEIGHT = 140;
	private Vector<Point> polygon = new Vector<Point>();
	/**
	 * Raw-to-view factor written by computeScaleValue; it stays 0 until getMaskPolygon has run.
	 */
	private float scaleValueViewOverRaw = 0;
	/**
	 * Positions in polygon of the extreme vertices, found by computeScaleValue and read by
	 * getMaskPolygon and standardize.
	 */
	private int indexLeftMost = 0;
	private int indexRightMost = 0;
	private int indexTopMost = 0;
	private int indexBottomMost = 0;
	/**
	 * Raw coordinates of the bounding box's left and top edges, subtracted from each point so the
	 * box starts at the origin.
	 */
	private float valueLeftMost = 0;
	private float valueTopMost = 0;

	/**
	 * Takes the absolute atan2 difference, folds it into [0, π], then negates it when the cross
	 * product is positive; e.g. (1,0) to (0,1) gives cross 1 and so -π/2.
	 */
	private static float signAngle(Point vector1, Point vector2)
	{
		double alpha = 0;
		alpha = Math.abs(Math.atan2(vector2.y, vector2.x) - Math.atan2(vector1.y, vector1.x));
		if (alpha > Math.PI) alpha = 2 * Math.PI - alpha;
		int signCrossProduct = vector1.x * vector2.y - vector2.x * vector1.y;
		if (signCrossProduct > 0) { alpha = -alpha; }
		return (float) alpha;
	}
	

	/**
	 * Sums the signed turn at every vertex of the closed path; the square (0,0),(1,0),(1,1),(0,1)
	 * turns -π/2 four times for -2π.
	 */
	public static float pathAngle(Vector<Point> path)
	{
		float result = 0;
		if (path.size() < INVALID_POLYGON_SIZE) result = INVALID_PATH_ANGLE;
		else
			{
			Point v0 = new Point();
			Point v1 = new Point();
			// Covers the turns at vertices 1 to n-2; the two blocks after the loop add the turns
			// at the last vertex and at vertex 0.
			for (int c = 2; c < path.size(); ++c)
				{
				v0.x = path.get(c - 1).x - path.get(c - 2).x;
				v0.y = path.get(c - 1).y - path.get(c - 2).y;
				v1.x = path.get(c).x - path.get(c - 1).x;
				v1.y = path.get(c).y - path.get(c - 1).y;
				result = result + signAngle(v0, v1);
				}
			v0.x = path.get(path.size() - 1).x - path.get(path.size() - 2).x;
			v0.y = path.get(path.size() - 1).y - path.get(path.size() - 2).y;
			v1.x = path.get(0).x - path.get(path.size() - 1).x;
			v1.y = path.get(0).y - path.get(path.size() - 1).y;
			result = result + signAngle(v0, v1);
			v0.x = path.get(0).x - path.get(path.size() - 1).x;
			v0.y = path.get(0).y - path.get(path.size() - 1).y;
			v1.x = path.get(1).x - path.get(0).x;
			v1.y = path.get(1).y - path.get(0).y;
			result = result + signAngle(v0, v1);
			}
		return result;
		}

	

	/**
	 * Shoelace formula with wrap-around via modulo; the square (0,0),(1,0),(1,1),(0,1) sums to 2,
	 * giving area +1, and reversing the order flips the sign.
	 */
	private static float polygonArea(Vector<Point> polygon)
	{
		float sumArea = 0;
		for (int c = 0; c < polygon.size(); ++c)
			{
			sumArea += polygon.get(c).x * polygon.get((c + 1) % polygon.size()).y;
			sumArea -= polygon.get(c).y * polygon.get((c + 1) % polygon.size()).x;
			}
		return sumArea * 0.5f;
	}

	
	/**
	 * Integer mean of the points, truncated by integer division; an empty vector makes that
	 * division throw ArithmeticException.
	 */
	public static Point getCenter (Vector<Point> polygon)
	{
		Point center = new Point();
		center.x = 0;
		center.y = 0;
		for (int c = 0; c < polygon.size(); ++c)
		{
			center.x += polygon.get(c).x;
			center.y += polygon.get(c).y;
		}
		center.x = center.x / polygon.size();
		center.y = center.y / polygon.size();
		return center;
	}
	
	public float getScaleValue ()
	{
		return scaleValueViewOverRaw;
	}

	
	public Point getPolygonCenter ()
	{
		return getCenter(polygon);
	}
	/**
	 * Scans for extremes, scales the raw box width and height into view pixels times zoomPendding,
	 * caps them by the view (height less the popup), and keeps the smaller per-axis ratio.
	 */
	private void computeScaleValue (int rawImageWidth, int rawImageHeight, int viewImageWidth, int viewImageHeight, float zoomPendding)
	{
		valueLeftMost = polygon.get(0).x;
		float valueRightMost = polygon.get(0).x;
		valueTopMost = polygon.get(0).y;
		float valueBottomMost = polygon.get(0).y;
		for (int c = 1; c < polygon.size(); ++c)
			{
			if (polygon.get(c).x < valueLeftMost) { valueLeftMost = polygon.get(c).x; indexLeftMost = c; }
			if (polygon.get(c).x > valueRightMost) { valueRightMost = polygon.get(c).x; indexRightMost = c; }
			if (polygon.get(c).y < valueTopMost) { valueTopMost = polygon.get(c).y; indexTopMost = c; }
			if (polygon.get(c).y > valueBottomMost) { valueBottomMost = polygon.get(c).y; indexBottomMost = c; }
			}
		// fit the panel's bounding box into the view, leaving room for the popup window
		int targetMaxWidth = (int) ((float) Math.abs(polygon.get(indexRightMost).x - polygon.get(indexLeftMost).x) / rawImageWidth * viewImageWidth * zoomPendding);
		targetMaxWidth = Math.min(targetMaxWidth, viewImageWidth);
		int targetMaxHeight = (int) ((float) Math.abs(polygon.get(indexBottomMost).y - polygon.get(indexTopMost).y) / rawImageHeight * viewImageHeight * zoomPendding);
		targetMaxHeight = Math.min(targetMaxHeight, viewImageHeight - POPUP_WINDOWS_HEIGHT);
		// E.g. raw 1000x800, view 500x600, box 200x100, zoom 1.5: width 150 and height 112 give
		// min(0.75, 1.12) = 0.75.
		scaleValueViewOverRaw = Math.min((float) targetMaxWidth / Math.abs(polygon.get(indexRightMost).x - polygon.get(indexLeftMost).x), (float) targetMaxHeight / Math.abs(polygon.get(indexBottomMost).y - polygon.get(indexTopMost).y));
		}

	/**
	 * Relies on indexTopMost from computeScaleValue, so it must run after it; maskPath is indexed
	 * in step with polygon.
	 */
	private Vector<Point> standardize (Vector<Point> maskPath)
	{
		Vector<Point> pathResult = new Vector<Point>();
		// A negative signed area means the opposite winding, so the points are read backwards from
		// the top vertex to give one fixed order.
		if (polygonArea(polygon) < 0)
		{
			for (int c = indexTopMost; c > -1; --c) pathResult.add(maskPath.get(c));
			for (int c = polygon.size() - 1; c > indexTopMost; --c) pathResult.add(maskPath.get(c));
		}
		else 
		{
			for (int c = indexTopMost; c < polygon.size(); ++c) pathResult.add(maskPath.get(c));
			for (int c = 0; c < indexTopMost; ++c) pathResult.add(maskPath.get(c));
		}
		return pathResult;
	}
	
	public Vector<Point> getMaskPolygon(int rawImageWidth, int rawImageHeight, int viewImageWidth, int viewImageHeight, float zoomPendding)
	{
		computeScaleValue(rawImageWidth, rawImageHeight, viewImageWidth,
				viewImageHeight, zoomPendding);
		int maskWidth = (int) (scaleValueViewOverRaw * Math.abs(polygon.get(indexRightMost).x - polygon.get(indexLeftMost).x));
		int maskHeight = (int) (scaleValueViewOverRaw * Math.abs(polygon.get(indexBottomMost).y - polygon.get(indexTopMost).y));
		// Centres the scaled box; with scale 0.75 in a 500x600 view a 150x75 mask gets offsets 175
		// and 262.
		int maskOffsetX = (int) ((viewImageWidth - maskWidth) / 2.0f);
		int maskOffsetY = (int) ((viewImageHeight - maskHeight) / 2.0f);
		Vector<Point> maskPath= new Vector<Point>();
		for (int c = 0; c < polygon.size(); ++c)
		{
			Point tmp = new Point();
			tmp.x = polygon.get(c).x;
			tmp.y = polygon.get(c).y;
			// Each step truncates to int, so mapped points can be off by up to a pixel.
			tmp.x = (int) (tmp.x - valueLeftMost);
			tmp.x = (int) (tmp.x * scaleValueViewOverRaw);
			tmp.x += maskOffsetX;
			tmp.y = (int) (tmp.y - valueTopMost);
			tmp.y = (int) (tmp.y * scaleValueViewOverRaw);
			tmp.y += maskOffsetY;
			maskPath.add(tmp);
		}
		return standardize(maskPath);
	}

	void addPoint(Point point)
	{
		polygon.add(point);
	}

	/**
	 * True once any consecutive pair is non-null and distinct; fewer than two points give false.
	 */
	boolean isValid()
	{
		boolean valid = false;
		for (int c = 0; c < polygon.size() - 1; ++c)
        {
            Point PT0 = polygon.get(c);
            Point PT1 = polygon.get(c + 1);
            if (PT0 != null && PT1 != null && (PT0.x!=PT1.x || PT0.y != PT1.y))
            {                    
                valid = true;
                break;                               
            }
        }
		return valid;
	}

	public int size()
	{
		return polygon.size();
	}

}
