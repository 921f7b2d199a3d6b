/*
 * Builds a fixed-width, focusable text cell that shows a program name. The constructor stores the
 * width and the name, and initProgramCellText creates a separate TextView from them, with a height
 * taken from a dimension resource and a background that depends on whether the app runs on a TV.
 */
package org.tellarel.x.custom;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.tellarel.x.BoxXApp;
import org.tellarel.x.R;

public class ProgramCellText extends AppCompatTextView {

    Context mContext;
    int pro_width;
    String pro_showName;

    public ProgramCellText(Context context, int width, String showName) {
        super(context);
        this.mContext = context;
        this.pro_width = width;
        this.pro_showName = showName;
    }

    /**
     * Returns a new TextView rather than styling this view; its LinearLayout params give the
     * stored width and the epg_height dimension, so the parent must be a LinearLayout.
     */
    public TextView initProgramCellText() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pro_width, (int) getResources().getDimension(R.dimen.epg_height));
        TextView text = new TextView(mContext);
        params.gravity = Gravity.START;
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setText(pro_showName);
        text.setTextColor(getResources().getColor(R.color.colorLiveTV_text));
        text.setTextSize(COMPLEX_UNIT_SP, 11f);
        text.setFocusable(true);

        // TV builds get a background drawable for focus-driven navigation, and other devices get a
        // bordered one.
        if(BoxXApp.isIsTV())
            text.setBackgroundResource(R.drawable.bg_epg_item);
        else
            text.setBackgroundResource(R.drawable.bg_border_epg);


        return text;
    }
}
