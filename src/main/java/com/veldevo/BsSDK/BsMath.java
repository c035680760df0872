/*
 * Integer math with trigonometry in fixed units where a full turn is 1024. The static API forwards
 * to one lazily created instance, while the sine and arctangent tables are static arrays that init
 * fills from bytes. Until init succeeds the tables hold zeros, so sin, cos and atan return only
 * their offset constants; sqrt needs no tables.
 */
package com.veldevo.BsSDK;

public class BsMath {
	
	static public boolean		init		(byte[] tables, int offset)		{ return getInstance().loadTables(tables, offset);	}
	
	static public int			sqrt		(int val)				{  return getInstance().sqrtInt(val);			}
	
	static public int			sqrt		(long val)				{  return getInstance().sqrtLong(val);			}
	
	static public int			sin		(int degree) 				{ return getInstance().sinOf(degree); 			}
	
	static public int			cos		(int degree) 				{ return getInstance().cosLookup(degree); 		}
	
	static public int			atan		(int y, int x)			{ return getInstance().atan2(y, x); 				}
	
	private static BsMath getInstance(){
		if(instance == null){
			instance = new BsMath();
		}
		return instance;
	}
	
	private boolean loadTables( byte[] tables, int offset){
		boolean res = false;
		// Needs 257*4 + 256*4 = 2052 bytes from offset, each value a big-endian 4-byte int with
		// the sine entries first; a null or shorter array returns false and leaves the tables
		// unchanged.
		if(tables != null && BsMath.SIN_TABLE_SIZE * UNIT_SIZE + BsMath.ATAN_TABLE_SIZE * UNIT_SIZE <= tables.length - offset){ 
			for(int i = 0; i < BsMath.SIN_TABLE_SIZE; i++){
				int num1 = (tables[i * UNIT_SIZE + offset] & 0xff) << 24;
		        int num2 = (tables[i * UNIT_SIZE + offset + 1] & 0xff) << 16;
		        int num3 = (tables[i * UNIT_SIZE + offset + 2] & 0xff) << 8;
		        int num4 = tables[i * UNIT_SIZE + offset + 3] & 0xff;   
		        BsMath.sineTable[i] = num1;
		        BsMath.sineTable[i] |= num2;
		        BsMath.sineTable[i] |= num3;
		        BsMath.sineTable[i] |= num4;
			}
			
			offset += BsMath.SIN_TABLE_SIZE * UNIT_SIZE;
			for(int i = 0; i < BsMath.ATAN_TABLE_SIZE; i++){
				int num1 = (tables[i * UNIT_SIZE + offset] & 0xff) << 24;
		        int num2 = (tables[i * UNIT_SIZE + offset + 1] & 0xff) << 16;
		        int num3 = (tables[i * UNIT_SIZE + offset + 2] & 0xff) << 8;
		        int num4 = tables[i * UNIT_SIZE + offset + 3] & 0xff;   
		        BsMath.atanTable[i] = num1;
		        BsMath.atanTable[i] |= num2;
		        BsMath.atanTable[i] |= num3;
		        BsMath.atanTable[i] |= num4;
			}
			res = true;
		}
		return res;
	}

	/**
	 * Gets a first guess by halving i and doubling root until they cross, then applies five Newton
	 * steps. For 100 the guess is 16, then 11, 10, 10, 10, 10; zero and negative inputs give 0.
	 */
	private int sqrtInt(int n) {
		int root = 1;
		if (n <= 0)
			return 0;
		for (int i = n; i > root; i >>= 1, root <<= 1)
			;
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		return root;
	}

	private int sqrtLong(long n) {
		long root = 1;
		if (n <= 0)
			return 0;
		for (long i = n; i > root; i >>= 1, root <<= 1)
			;
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		root = ((root + n / root) >> 1);
		return (int) root;
	}

	/**
	 * A quarter turn is 256 units, so sine reads the cosine lookup 256 units earlier.
	 */
	private int sinOf(int degree) {
		return cosLookup(degree - 256);
	}

	private int cosLookup(int degree) {
		// The mask wraps any angle, negatives included, into 0..1023; -256 becomes 768.
		int index = degree & (BsMath.TABLE_FULL_DEGREE - 1);
	
		int result;
		// The 257-entry table covers one quarter including both ends, and the other quarters
		// mirror or negate it; index 256 reads entry 256 through 512 - index.
		if (index < BsMath.TABLE_ONE_DEGREE) {
			result = BsMath.sineTable[index];
		} else if (index < BsMath.TABLE_TWO_DEGREE) {
			result = -BsMath.sineTable[BsMath.TABLE_TWO_DEGREE - index];
		} else if (index < BsMath.TABLE_THREE_DEGREE) {
			result = -BsMath.sineTable[index - BsMath.TABLE_TWO_DEGREE];
		} else if (index < BsMath.TABLE_FOUR_DEGREE) {
			result = BsMath.sineTable[BsMath.TABLE_FOUR_DEGREE - index];
		} else {
			result = 0;
		}
		return result;
	}

	private int atan2(int y, int x) {
		 // A negative x flips both signs and adds half a turn (512); (0, 0) returns 0.
		 return y == 0 && x == 0?0:(x < 0?this.atanQuadrant(-y, -x) + 512:this.atanQuadrant(y, x));
	}

	private int atanQuadrant(int y, int x) {
		// A negative y passes (x, -y) as the new (y, x) and adds a quarter turn (256).
		return y < 0?this.atanOctant(x, -y) + 256:this.atanOctant(y, x);
	}

	private int atanOctant(int y, int x) {
		// Equal legs give 128, an eighth turn; otherwise the table is indexed by the smaller leg
		// over the larger one.
		return y == x?0 + 128:(x > y?256 - this.atanTableRatio(x, y):this.atanTableRatio(y, x));
	}
	
	private int atanTableRatio(int larger, int smaller) {
		 int ratio = 0;
		 if(larger != 0) {
			 // Both legs are non-negative and smaller is below larger, so smaller * 256 / larger
			 // stays in 0..255; 1 over 2 gives index 128. The table entry is then shifted right by
			 // 6.
			 ratio = (int)((((long)smaller << 8) / (long)larger));
			 ratio = atanTable[ratio];
			 ratio >>= 6;
		 }
		 return ratio;
	}
	
	private static BsMath instance = null;
	
	static final private int TABLE_FULL_DEGREE	= 1024;
	static final private int TABLE_ONE_DEGREE	= 256;
	static final private int TABLE_TWO_DEGREE	= 512; 
	static final private int TABLE_THREE_DEGREE = 768;
	static final private int TABLE_FOUR_DEGREE	= 1024;
	private static final int SIN_TABLE_SIZE = 257;
	private static final int ATAN_TABLE_SIZE = 256;
	private static int[] sineTable = new int[SIN_TABLE_SIZE];
	private static int[] atanTable = new int[ATAN_TABLE_SIZE];
	private static final int UNIT_SIZE = 4;  // byte size of each value in the tables
}
