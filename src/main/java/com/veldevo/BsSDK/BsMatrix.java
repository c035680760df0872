/*
 * Builds a 4x4 transform in 16.16 fixed point, where 0x10000 means 1.0, and applies it to packed
 * integer x,y,z points. Each of scale, rotateX/Y/Z and translation fills its own work matrix and
 * multiplies it onto the right of the current one. Because points are row vectors, the transform
 * called first acts on points first. identity resets the accumulated matrix.
 */
package com.veldevo.BsSDK;

public class BsMatrix {
	private int matrix[][];
	/**
	 * Copy of matrix taken before each product, so entries already overwritten are not read back
	 * while the rest are computed.
	 */
	private int[][] tempMatrix = new int[4][4];

	private int scaleMatrix[][];
	private int rotationXMatrix[][];
	private int rotationYMatrix[][];
	private int rotationZMatrix[][];
	private int translationMatrix[][];

	/**
	 * Scratch row vector for transform; element 3 is the homogeneous w, held at 1.
	 */
	private int[] vector = new int[4];

	public BsMatrix() {
		matrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};

		scaleMatrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};

		rotationXMatrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};

		rotationYMatrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};

		rotationZMatrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};

		translationMatrix = new int[][] {
			{ 0x10000, 0, 0, 0 },
			{ 0, 0x10000, 0, 0 },
			{ 0, 0, 0x10000, 0 },
			{ 0, 0, 0, 0x10000 },
		};
	}

	public void identity() {
		matrix[0][0] = 0x10000;
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[0][3] = 0;
		matrix[1][0] = 0;
		matrix[1][1] = 0x10000;
		matrix[1][2] = 0;
		matrix[1][3] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = 0x10000;
		matrix[2][3] = 0;
		matrix[3][0] = 0;
		matrix[3][1] = 0;
		matrix[3][2] = 0;
		matrix[3][3] = 0x10000;
	}

	/**
	 * Factors are 16.16: an sx of 0x20000 doubles x, so x=3 becomes 3*0x20000>>16 = 6.
	 */
	public void scale(int sx, int sy, int sz) {
		scaleMatrix[0][0] = sx;
		scaleMatrix[1][1] = sy;
		scaleMatrix[2][2] = sz;

		multiplyMatrix(scaleMatrix);
	}

	public void rotateX(int degrees) {
		rotationXMatrix[1][1] = BsMath.cos(degrees);
		rotationXMatrix[1][2] = BsMath.sin(degrees);
		rotationXMatrix[2][1] = -rotationXMatrix[1][2];
		rotationXMatrix[2][2] = rotationXMatrix[1][1];

		multiplyMatrix(rotationXMatrix);
	}

	public void rotateY(int degrees) {
		rotationYMatrix[0][0] = BsMath.cos(degrees);
		rotationYMatrix[0][2] = -BsMath.sin(degrees);
		rotationYMatrix[2][0] = -rotationYMatrix[0][2];
		rotationYMatrix[2][2] = rotationYMatrix[0][0];

		multiplyMatrix(rotationYMatrix);
	}

	public void rotateZ(int degrees) {
		rotationZMatrix[0][0] = BsMath.cos(degrees);
		rotationZMatrix[0][1] = BsMath.sin(degrees);
		rotationZMatrix[1][0] = -rotationZMatrix[0][1];
		rotationZMatrix[1][1] = rotationZMatrix[0][0];

		multiplyMatrix(rotationZMatrix);
	}

	/**
	 * Offsets are whole units shifted into 16.16 and placed in row 3, where the w=1 row vector
	 * picks them up: translation(5,0,0) moves x=3 to (3*0x10000 + (5<<16))>>16 = 8.
	 */
	public void translation(int tx, int ty, int tz) {
		translationMatrix[3][0] = tx << 16;
		translationMatrix[3][1] = ty << 16;
		translationMatrix[3][2] = tz << 16;

		multiplyMatrix(translationMatrix);
	}

	public int[] transform(int[] vOut, int[] vIn) {
		int index;
		// Leftover elements past the last full triple are ignored; vOut needs at least as many
		// entries as the triples cover.
		int vSize = vIn.length / 3;

		vector[3] = 1;

		for (int i = 0; i < vSize; i++) {
			index = i * 3;
			vector[0] = vIn[index + 0];
			vector[1] = vIn[index + 1];
			vector[2] = vIn[index + 2];

			for (int k = 0; k < 3; k++) {
				long sum = 0;
				for (int j = 0; j < 4; j++) {
					sum += (long) vector[j] * this.matrix[j][k];
				}
				// Only x, y and z are written, and w is not computed; the cast keeps the low 32
				// bits if the shifted sum exceeds int range.
				vOut[index + k] = (int) (sum >> 16);
			}

		}

		return vOut;
	}

	private void multiplyMatrix(final int[][] rightMatrix) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				tempMatrix[row][col] = matrix[row][col];
			}
		}

		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				long sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += (long) tempMatrix[row][k] * rightMatrix[k][col];
				}
				this.matrix[row][col] = (int) (sum >> 16);
			}
		}

	}

}
