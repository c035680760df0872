/*
 * Names key codes: SOFT_1 and SOFT_2 are small ids for setSoftKey, while the other constants are
 * distinct single-bit masks, so any set of keys fits in one int, combined with OR and tested with
 * AND.
 */
package com.veldevo.BsSDK;

public class BsKey {
	public static final int SOFT_1 = 0;
	public static final int SOFT_2 = 1;

	public static final int NUM0	   	= 0x0001;
	public static final int NUM1	   	= 0x0002;
	public static final int NUM2	   	= 0x0004;
	public static final int NUM3	   	= 0x0008;
	public static final int NUM4	   	= 0x0010;
	public static final int NUM5	   	= 0x0020;
	public static final int NUM6	   	= 0x0040;
	public static final int NUM7	   	= 0x0080;
	public static final int NUM8	   	= 0x0100;
	public static final int NUM9	   	= 0x0200;
	public static final int POUND	   	= 0x0800;
	/**
	 * ASTERISK uses bit 10 and POUND bit 11, the reverse of their listing order.
	 */
	public static final int ASTERISK	= 0x0400;
	public static final int LEFT	   	= 0x1000;
	public static final int UP	 	   	= 0x2000;
	public static final int RIGHT	   	= 0x4000;
	public static final int DOWN	   	= 0x8000;
	public static final int SELECT	   	= 0x10000;
	public static final int SOFT1	   	= 0x20000;
	public static final int SOFT2	   	= 0x40000;

	public static void    setSoftKey   (int id, String label){}
	public static boolean isPress      (int key){return false;}
	public static boolean isTrg        (int key){return false;}
	public static boolean isRelease    (int key){return false;}
	public static int     getCount     (int key){return 0;}
	public static void    clear        (){}

	public static void update (){
	}
}
