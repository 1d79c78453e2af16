// Stand-in for the ad SDK's banner view, which no registry serves; ad services are not rebuilt.
// It is a plain view that the layout inflates and the app shows and hides.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
