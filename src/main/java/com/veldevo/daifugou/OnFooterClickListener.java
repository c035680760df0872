/*
 * Single-method callback interface that lets an implementer react to one click event, which
 * carries no arguments.
 */
package com.veldevo.daifugou;

public interface OnFooterClickListener {
	void onClick();
}
