package Commons.Fitting.Polynomial2D;

import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * Stand-in for the 2-D polynomial of the 'Commons' package, which no registry
 * serves. For points (x, y) and a given order n, the function of the
 * (n+1)^2 coefficients c gives, for each point, the sum of
 * c[j * (n+1) + i] * x^i * y^j over i, j = 0..n.
 */
public class TwoDPolynomialFunction {

	final double[] x, y;
	final int order;

	public TwoDPolynomialFunction(double[] x, double[] y, int order) {
		this.x = x;
		this.y = y;
		this.order = order;
	}

	/**
	 * @return the polynomial's values at the points as a function of its coefficients
	 */
	public MultivariateVectorFunction retMVF() {
		return c -> {
			double[] values = new double[x.length];
			for (int k = 0; k < x.length; k++) {
				for (int j = 0; j <= order; j++) {
					for (int i = 0; i <= order; i++) {
						values[k] += c[j * (order + 1) + i] * Math.pow(x[k], i) * Math.pow(y[k], j);
					}
				}
			}
			return values;
		};
	}
}
