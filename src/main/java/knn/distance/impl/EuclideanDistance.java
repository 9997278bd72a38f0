package knn.distance.impl;

import knn.distance.Distance;

public final class EuclideanDistance implements Distance {
	
	/**
	 * Returns a number corresponding to the distance
	 * between two label vectors 
	 * An assumption is made that both label vectors are of
	 * the same size.
	 * 
	 * @param vector1
	 * @param vector2
	 * @return a {@code double}
	 */
	@Override
	public double getDistance(double[] vector1, double[] vector2) {
		double output = 0;
		// Iterates over vector1's length. For example, (0,0) against (3,4) sums 9 + 16 = 25,
		// giving 5.
		for (int i = 0; i < vector1.length; ++i) {
			output += Math.pow(vector1[i] - vector2[i], 2);
		}
		return Math.sqrt(output);
	}

}
