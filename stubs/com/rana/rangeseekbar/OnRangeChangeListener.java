// Stand-in for the range bar library's listener (com.rana.rangeseekbar), which no registry serves.
package com.rana.rangeseekbar;

import android.view.View;

public interface OnRangeChangeListener {
	void setRangeChangeListener(View view, double leftVal, double rightVal);
}
