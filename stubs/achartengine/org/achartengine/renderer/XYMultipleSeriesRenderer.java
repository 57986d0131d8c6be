/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import java.util.ArrayList;
import java.util.List;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

/**
 * Settings for a whole chart (axes, labels, titles, margins, legend) plus one XYSeriesRenderer
 * per series, and the code that draws the chart from them.
 */
public class XYMultipleSeriesRenderer {
    /**
     * The background drawn is always black, because the stub has no setter for this colour;
     * achartengine's renderer has a settable background colour that starts out black.
     */
    private static final int BACKGROUND_COLOR = Color.BLACK; // used when the background is applied
    private static final int GRID_COLOR = Color.argb(0x60, 0xC0, 0xC0, 0xC0);
    /**
     * Y labels always take five steps here, because the stub has no setYLabels; achartengine lets
     * the count be set.
     */
    private static final int Y_LABEL_STEPS = 5;

    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int[] margins = {20, 30, 10, 20}; // top, left, bottom, right
    private int marginsColor = Color.TRANSPARENT;
    private boolean applyBackgroundColor;
    private int labelsColor = Color.LTGRAY;
    private int axesColor = Color.LTGRAY;
    private boolean showGrid;
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private int xLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private final List<double[]> xTextLabelPositions = new ArrayList<>();
    private final List<String> xTextLabels = new ArrayList<>();
    private float pointSize = 3;
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();

    // Stored only: the chart is not interactive.
    private boolean zoomButtonsVisible;
    private boolean zoomEnabled = true;
    private double[] zoomLimits;
    private boolean panEnabled = true;
    private double[] panLimits;
    private boolean clickEnabled;

    public void setChartTitle(String title) { chartTitle = title; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setXTitle(String title) { xTitle = title; }
    public void setYTitle(String title) { yTitle = title; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    /** Margins in pixels, in the order top, left, bottom, right. */
    public void setMargins(int[] margins) { this.margins = margins.clone(); }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    /** Number of evenly spaced numeric X labels; 0 leaves only the text labels. */
    public void setXLabels(int count) { xLabels = count; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void addXTextLabel(double x, String text) {
        // Repeated x values are all kept and all drawn; achartengine keeps one text label per x
        // value, the one added last.
        xTextLabelPositions.add(new double[] {x});
        xTextLabels.add(text);
    }
    /** Radius in pixels of the point markers. */
    public void setPointSize(float size) { pointSize = size; }
    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits.clone(); }
    public void setPanEnabled(boolean enabled) { panEnabled = enabled; }
    public void setPanLimits(double[] limits) { panLimits = limits.clone(); }
    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }

    /**
     * Draws the dataset as a line chart filling a width x height area. Series i uses series
     * renderer i (a default one if there are fewer renderers than series).
     */
    public void draw(Canvas c, XYMultipleSeriesDataset data, int width, int height) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int n = data.getSeriesCount();

        // Axis ranges: the values set, otherwise taken from the data.
        double x0 = xMin, x1 = xMax, y0 = yMin, y1 = yMax;
        for (int i = 0; i < n; i++) {
            XYSeries s = data.getSeriesAt(i);
            for (int k = 0; k < s.getItemCount(); k++) {
                if (Double.isNaN(xMin)) x0 = Double.isNaN(x0) ? s.getX(k) : Math.min(x0, s.getX(k));
                if (Double.isNaN(xMax)) x1 = Double.isNaN(x1) ? s.getX(k) : Math.max(x1, s.getX(k));
                if (Double.isNaN(yMin)) y0 = Double.isNaN(y0) ? s.getY(k) : Math.min(y0, s.getY(k));
                if (Double.isNaN(yMax)) y1 = Double.isNaN(y1) ? s.getY(k) : Math.max(y1, s.getY(k));
            }
        }
        if (Double.isNaN(x0)) x0 = 0;
        if (Double.isNaN(y0)) y0 = 0;
        if (Double.isNaN(x1) || x1 <= x0) x1 = x0 + 1;
        if (Double.isNaN(y1) || y1 <= y0) y1 = y0 + 1;

        // Plot area: the margins, widened where labels, titles and the legend need the room.
        float legendRowHeight = legendTextSize * 1.4f;
        float left = margins[1];
        if (yLabelsAlign != Paint.Align.LEFT) {
            p.setTextSize(labelsTextSize);
            left += p.measureText(format(y1)) + 6;
        }
        float top = Math.max(margins[0], labelsTextSize);
        float right = width - margins[3];
        int legendRows = legend(null, data, p, left, width, 0);
        float bottom = height - Math.max(margins[2], labelsTextSize * 1.4f + axisTitleTextSize * 1.3f)
                - legendRows * legendRowHeight;
        if (right <= left || bottom <= top) return;

        if (applyBackgroundColor) c.drawColor(BACKGROUND_COLOR);
        p.setColor(marginsColor);
        c.drawRect(0, 0, width, top, p);
        c.drawRect(0, bottom, width, height, p);
        c.drawRect(0, top, left, bottom, p);
        c.drawRect(right, top, width, bottom, p);

        float sx = (float) ((right - left) / (x1 - x0));
        float sy = (float) ((bottom - top) / (y1 - y0));

        // X labels (numeric and text) with their vertical grid lines.
        p.setTextSize(labelsTextSize);
        p.setTextAlign(xLabelsAlign);
        List<double[]> xs = new ArrayList<>();
        List<String> xt = new ArrayList<>();
        for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
            double v = x0 + i * (x1 - x0) / xLabels;
            xs.add(new double[] {v});
            xt.add(format(v));
        }
        xs.addAll(xTextLabelPositions);
        xt.addAll(xTextLabels);
        for (int i = 0; i < xs.size(); i++) {
            double v = xs.get(i)[0];
            if (v < x0 || v > x1) continue;
            float x = left + (float) (v - x0) * sx;
            if (showGrid) {
                p.setColor(GRID_COLOR);
                c.drawLine(x, top, x, bottom, p);
            }
            p.setColor(labelsColor);
            c.drawText(xt.get(i), x, bottom + labelsTextSize * 1.1f, p);
        }

        // Y labels with their horizontal grid lines.
        p.setTextAlign(yLabelsAlign);
        float yLabelX = yLabelsAlign == Paint.Align.LEFT ? left + 4
                : yLabelsAlign == Paint.Align.RIGHT ? left - 4 : left - margins[1] / 2f;
        for (int i = 0; i <= Y_LABEL_STEPS; i++) {
            double v = y0 + i * (y1 - y0) / Y_LABEL_STEPS;
            float y = bottom - (float) (v - y0) * sy;
            if (showGrid) {
                p.setColor(GRID_COLOR);
                c.drawLine(left, y, right, y, p);
            }
            p.setColor(labelsColor);
            c.drawText(format(v), yLabelX, y - 3, p);
        }

        // Axes.
        p.setColor(axesColor);
        p.setStrokeWidth(1);
        c.drawLine(left, top, left, bottom, p);
        c.drawLine(left, bottom, right, bottom, p);

        // Chart and axis titles.
        p.setColor(labelsColor);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(chartTitleTextSize);
        c.drawText(chartTitle, width / 2f, Math.min(chartTitleTextSize, top), p);
        p.setTextSize(axisTitleTextSize);
        c.drawText(xTitle, (left + right) / 2, bottom + labelsTextSize * 1.4f + axisTitleTextSize, p);
        c.save();
        c.rotate(-90, axisTitleTextSize, (top + bottom) / 2);
        c.drawText(yTitle, axisTitleTextSize, (top + bottom) / 2, p);
        c.restore();

        // Series: line, point markers and optional value labels, clipped near the plot area.
        c.save();
        float pad = pointSize + 2;
        c.clipRect(left - pad, top - pad - labelsTextSize, right + pad, bottom + pad);
        for (int i = 0; i < n; i++) {
            XYSeries s = data.getSeriesAt(i);
            XYSeriesRenderer r = rendererFor(i);
            Path line = new Path();
            for (int k = 0; k < s.getItemCount(); k++) {
                float x = left + (float) (s.getX(k) - x0) * sx;
                float y = bottom - (float) (s.getY(k) - y0) * sy;
                if (k == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            p.setColor(r.color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r.lineWidth);
            c.drawPath(line, p);
            p.setTextSize(r.chartValuesTextSize);
            for (int k = 0; k < s.getItemCount(); k++) {
                float x = left + (float) (s.getX(k) - x0) * sx;
                float y = bottom - (float) (s.getY(k) - y0) * sy;
                drawPoint(c, p, r, x, y);
                if (r.displayChartValues) {
                    p.setStyle(Paint.Style.FILL);
                    c.drawText(format(s.getY(k)), x, y - pointSize - 3, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }
        c.restore();

        legend(c, data, p, left, width, height - legendRows * legendRowHeight);
    }

    /**
     * Lays out (and draws, if c is not null) the legend rows starting at y top, wrapping when a
     * row is full. Returns the number of rows used.
     */
    private int legend(Canvas c, XYMultipleSeriesDataset data, Paint p, float left, int width, float top) {
        int n = data.getSeriesCount();
        if (n == 0) return 0;
        float rowHeight = legendTextSize * 1.4f;
        float x = left;
        int rows = 1;
        p.setTextSize(legendTextSize);
        p.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < n; i++) {
            String title = data.getSeriesAt(i).getTitle();
            float itemWidth = 36 + p.measureText(title == null ? "" : title);
            if (x > left && x + itemWidth > width) {
                rows++;
                x = left;
            }
            if (c != null) {
                XYSeriesRenderer r = rendererFor(i);
                float y = top + (rows - 1) * rowHeight + rowHeight / 2;
                p.setColor(r.color);
                p.setStrokeWidth(r.lineWidth);
                c.drawLine(x, y, x + 28, y, p);
                drawPoint(c, p, r, x + 14, y);
                p.setStyle(Paint.Style.FILL);
                p.setColor(labelsColor);
                c.drawText(title == null ? "" : title, x + 34, y + legendTextSize * 0.35f, p);
            }
            x += itemWidth;
        }
        return rows;
    }

    private void drawPoint(Canvas c, Paint p, XYSeriesRenderer r, float x, float y) {
        if (r.pointStyle == null) return;
        p.setColor(r.color);
        p.setStyle(r.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
        // Every point style is drawn as a circle of pointSize radius; achartengine draws each
        // PointStyle with its own shape.
        c.drawCircle(x, y, pointSize, p);
    }

    private XYSeriesRenderer rendererFor(int i) {
        return i < renderers.size() ? renderers.get(i) : new XYSeriesRenderer();
    }

    private static String format(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        String s = String.format(java.util.Locale.US, "%.2f", v);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
