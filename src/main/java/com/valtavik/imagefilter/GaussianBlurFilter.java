/*
 * Blur filter whose static helper builds a one-dimensional Gaussian kernel for a radius,
 * normalised so its weights sum to 1.
 */
package com.valtavik.imagefilter;

public class GaussianBlurFilter extends BlurFilter {

	/**
	 * Create a normalized one-dimensional Gaussian kernel
	 * 
	 * @param radius the radius of blur in pixels.
	 * @return the kernel
	 */
	public static Kernel createGaussianKernel(float radius) {
		// Example: radius 2.5 gives r = 3, seven taps and sigma ≈ 0.83; the end taps have distance
		// 9 > 6.25 and get weight 0.
		int r = (int) Math.ceil(radius);
		int rows = r * 2 + 1;
		float[] matrix = new float[rows];
		float sigma = radius / 3;
		float sigma22 = 2 * sigma * sigma;
		float sigmaPi2 = 6.28318530F * sigma;
		float sqrtSigmaPi2 = (float) Math.sqrt(sigmaPi2);
		float radius2 = radius * radius;
		float total = 0;
		int index = 0;
		for (int row = -r; row <= r; row++) {
			float distance = row * row;
			if (distance > radius2)
				matrix[index] = 0;
			else
				matrix[index] = (float) Math.exp(-(distance) / sigma22) / sqrtSigmaPi2;
			total += matrix[index];
			index++;
		}
		// Because of this normalisation, the constant sqrt(2πσ) divisor has no effect on the
		// result.
		for (int i = 0; i < rows; i++)
			matrix[i] /= total;

		return new Kernel(rows, 1, matrix);
	}

	public String toString() {
		return "Blur/Gaussian Blur...";
	}

}
