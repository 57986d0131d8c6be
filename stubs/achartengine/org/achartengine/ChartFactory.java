/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine;

import android.content.Context;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Creates chart views. */
public final class ChartFactory {
    private ChartFactory() {
    }

    /** A line chart of every series in the dataset, drawn with the given renderer, which must have as many series renderers. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("a series renderer for each series of the dataset");
        }
        return new GraphicalView(context, dataset, renderer);
    }
}
