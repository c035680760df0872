/*
 * Callbacks reporting dialog cancel or a valid save, with its showType.
 */
package com.veldevo.daifugou;

public interface NameAndMailEditListener {
	void onCancel(final int showType);
	void onFinish(final int showType);
}
