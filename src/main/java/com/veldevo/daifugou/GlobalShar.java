/*
 * Keeps one application-wide URL string behind static setURL and getURL; the first call creates
 * the holder, whose constructor sets the string to empty.
 */
package com.veldevo.daifugou;

public class GlobalShar {
	private static GlobalShar instance;
	private static String m_strURL;
	
	public static void setURL(String strURL){ get()._setURL(strURL);}
	public static String getURL(){ return get()._getURL(); }
	private GlobalShar(){ m_strURL = ""; }
	
	private static GlobalShar get(){
		if( instance == null ){
			instance = new GlobalShar();
		}
		return instance;
	}
	
	private void _setURL(String strURL){ m_strURL = strURL; }
	private String _getURL(){ return m_strURL; }
}
