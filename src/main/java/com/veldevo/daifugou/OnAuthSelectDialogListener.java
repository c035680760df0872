/*
 * Callbacks that report which access option the user chose in the selection dialogs, or that they
 * cancelled.
 */
package com.veldevo.daifugou;

public interface OnAuthSelectDialogListener {
	void onMEMBER();
	void onSMARTPASS_REG();
	void onCARRIER_REG();
	void onFREEPLAY();
	void onGOOGLEPLAY_REG();
	void onCANCEL();
}
