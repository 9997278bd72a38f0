package knn.distance;

/**
 * Smaller results mean closer points. CCKNNModel orders neighbours by this value, ascending.
 */
public interface Distance {
	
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
	double getDistance(double[] vector1, double[] vector2);

}
