/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import org.achartengine.chart.PointStyle;

/** Look of one series: colour, line width, point markers and value labels. */
public class XYSeriesRenderer {
    // Package-private: read by XYMultipleSeriesRenderer when it draws.
    PointStyle pointStyle;
    int color = Color.BLUE;
    boolean displayChartValues;
    float chartValuesTextSize = 10;
    boolean fillPoints;
    float lineWidth = 1;

    /**
     * Unset means no markers; achartengine defaults to PointStyle.POINT.
     */
    public void setPointStyle(PointStyle style) { pointStyle = style; }
    public void setColor(int color) { this.color = color; }
    public void setDisplayChartValues(boolean display) { displayChartValues = display; }
    public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
    public void setFillPoints(boolean fill) { fillPoints = fill; }
    public void setLineWidth(float width) { lineWidth = width; }
}
