/*
 * Common base type that the meter and timer abstractions extend.
 */
package com.daldatix.utils.common.instrument.measures.metrics

abstract class MeasurementMetric
