// Stand-in for ACProgressFlower (cc.cloudist.acplibrary), the progress-flower dialog: a spinner
// and a text on a panel.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ACProgressFlower extends Dialog {

    private final Builder builder;

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        // The library draws rotating petals fading from themeColor to fadeColor on a separate
        // background colour; this stub shows a platform spinner instead and paints fadeColor as
        // the panel background.
        panel.setBackgroundColor(builder.fadeColor);
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminateTintList(ColorStateList.valueOf(builder.themeColor));
        // 101 is the library's anti-clockwise direction: the spinner is mirrored.
        if (builder.direction == 101) {
            spinner.setScaleX(-1);
        }
        panel.addView(spinner);
        if (builder.text != null) {
            TextView label = new TextView(getContext());
            label.setText(builder.text);
            label.setTextColor(builder.themeColor);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
            panel.addView(label);
        }
        setContentView(panel);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public static class Builder {
        private final Context context;
        private int direction = 100;
        private int themeColor = 0xFFFFFFFF;
        private int fadeColor = 0xFF444444;
        private String text;
        private int textSize = 16;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
