/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The view that shows a chart. It has no size of its own: the default View measuring gives it
 * all the space its container offers, and the chart is drawn to fit.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Unlike achartengine, touch here never pans or zooms.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.draw(canvas, dataset, getWidth(), getHeight());
    }
}
