/*
 * Small stand-in replacement for the achartengine chart library, written for this project.
 * Only the members used by PlantLedActivity and CustomActivity are provided.
 */
package org.achartengine.chart;

/** How the data points of a series are marked. */
public enum PointStyle {
    CIRCLE
}
