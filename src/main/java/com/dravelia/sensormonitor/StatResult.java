package com.dravelia.sensormonitor;

public class StatResult {
	public double r2;
	double beta1;
	double beta0;

	/**
	 * Formats the regression line as "x = beta1 * y + beta0", rounded to two decimals.
	 */
	String getFormula(final String x, final String y) {
		if (Utils.roundTo(beta0, 2) < 0) {
			// The negated intercept is printed, so -1.5 shows as "- 1.5" rather than "+ -1.5".
			return x + " = " + Utils.roundTo(beta1, 2) + " * " + y + " - " + Utils.roundTo(-beta0, 2);
		}
		return x + " = " + Utils.roundTo(beta1, 2) + " * " + y + " + " + Utils.roundTo(beta0, 2);
	}
}
