/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series shown in one chart, in the order they were added. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    // Read access for the chart drawing code.
    public int getSeriesCount() { return series.size(); }
    public XYSeries getSeriesAt(int index) { return series.get(index); }
}
