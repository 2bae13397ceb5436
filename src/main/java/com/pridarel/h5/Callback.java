/*
 * Single-method hook for handing back a result string.
 */
package com.pridarel.h5;

public interface Callback {
	void getResylt(String result);
}
