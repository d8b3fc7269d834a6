/*
 * Shows every TransitionTheme as a selectable row on the preview screen and switches the app's
 * theme when a different row is tapped. Row names and icons come from fixed branches on positions
 * 0 to 6, while the checkbox is compared against app.selectedTheme on each bind. A tap on a new
 * theme clears app.videoImages, stores the theme in App and saves its name on a background thread.
 * It then restarts the preview in PreviewActivity and starts ImageCreatorService with the
 * selected_theme extra. Finally the adapter records the new highlighted position and rebinds all
 * rows.
 */
package com.cylerel.videomaker.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.videomaker.Activities.PreviewActivity;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Services.ImageCreatorService;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.theme.TransitionTheme;
import com.simbaone.videomaker.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private PreviewActivity previewActivity;

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        private TextView nameText;
        CheckBox checkBox;
        private View clickableView;
        private View rootView;
        LinearLayout container;

        public ThemeViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(R.id.cbSelect1);
            this.container = view.findViewById(R.id.rv_main);
            this.thumb = view.findViewById(R.id.ivThumb1);
            this.nameText = view.findViewById(R.id.tvThemeName1);
            this.clickableView = view.findViewById(R.id.clickableView1);
            this.rootView = view;
        }
    }

    private ArrayList<TransitionTheme> themes;
    /**
     * Only decides which row gets the highlighted icon. The checkbox follows app.selectedTheme
     * instead; the constructor starts it at that theme's row.
     */
    private int selectedPosition = 0;
    private LayoutInflater inflater;
    private App app = App.getInstance();

    public ThemeAdapter(PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
        // Rows follow the order of TransitionTheme.values(). The names and icons below are keyed by
        // positions 0 to 6, so they depend on that order.
        themes = new ArrayList<>(Arrays.asList(TransitionTheme.values()));
        // indexOf gives -1 when app.selectedTheme is not among the values, for example when it is
        // null, and then no row gets the highlighted icon.
        selectedPosition = themes.indexOf(app.selectedTheme);
        this.inflater = LayoutInflater.from(previewActivity);
    }

    /**
     * Runs MediaUtils.saveTheme off the main thread. Each tap starts a new thread, so two quick
     * taps start two saves with no order set between them.
     */
    class ThemeSaveThread extends Thread {
        private final String theme;

        ThemeSaveThread(String theme) {
            this.theme = theme;
        }

        @Override
        public void run() {
            MediaUtils.saveTheme(this.theme);
        }
    }

    private void saveThemeAsync(String theme) {
        new ThemeSaveThread(theme).start();
    }

    /**
     * Positions outside 0 to 6 set nothing, so a recycled ImageView would keep the icon of the row
     * it last showed.
     */
    private void setThemeIcon(int position, ImageView imageView) {
        if (position == 0) {
            imageView.setImageResource(R.drawable.shuffle);
        }
        if (position == 1) {
            imageView.setImageResource(R.drawable.fade);
        }
        if (position == 2) {
            imageView.setImageResource(R.drawable.circle);
        }
        if (position == 3) {
            imageView.setImageResource(R.drawable.drawer);
        }
        if (position == 4) {
            imageView.setImageResource(R.drawable.push);
        }
        if (position == 5) {
            imageView.setImageResource(R.drawable.fence);
        }
        if (position == 6) {
            imageView.setImageResource(R.drawable.slice);
        }
    }

    /**
     * Same position-to-drawable table as setThemeIcon, but with the _select variants. Binding
     * calls it after setThemeIcon so that it overwrites the plain icon.
     */
    private void setSelectedThemeIcon(int position, ImageView imageView) {
        if (position == 0) {
            imageView.setImageResource(R.drawable.shuffle_select);
        }
        if (position == 1) {
            imageView.setImageResource(R.drawable.fade_select);
        }
        if (position == 2) {
            imageView.setImageResource(R.drawable.circle_select);
        }
        if (position == 3) {
            imageView.setImageResource(R.drawable.drawer_select);
        }
        if (position == 4) {
            imageView.setImageResource(R.drawable.push_select);
        }
        if (position == 5) {
            imageView.setImageResource(R.drawable.fence_select);
        }
        if (position == 6) {
            imageView.setImageResource(R.drawable.slice_select);
        }
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder themeViewHolder, final int i) {
        final TransitionTheme theme = this.themes.get(i);
        // Positions past 6 set no text, leaving whatever a recycled view last held.
        if (i == 0) {
            themeViewHolder.nameText.setText("Shuffle");
        }
        if (i == 1) {
            themeViewHolder.nameText.setText("Fade");
        }
        if (i == 2) {
            themeViewHolder.nameText.setText("Circle In-Out");
        }
        if (i == 3) {
            themeViewHolder.nameText.setText("Drawer");
        }
        if (i == 4) {
            themeViewHolder.nameText.setText("Push");
        }
        if (i == 5) {
            themeViewHolder.nameText.setText("Fence");
        }
        if (i == 6) {
            themeViewHolder.nameText.setText("Slice");
        }
        setThemeIcon(i, themeViewHolder.thumb);
        // Only the row equal to selectedPosition swaps to its selected icon; the rest keep the
        // plain icon set just above.
        if (i == this.selectedPosition) {
            setSelectedThemeIcon(this.selectedPosition, themeViewHolder.thumb);
        }
        // The checkbox is compared by identity with app.selectedTheme on every bind, so it moves
        // once App's theme changes and the list is refreshed.
        themeViewHolder.checkBox.setChecked(theme == this.app.selectedTheme);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the theme already in use does nothing: videoImages is not cleared and
                // the service is not started again.
                if (themes.get(i) != app.selectedTheme) {
                    // Saves the tapped theme's name, the user's new choice.
                    saveThemeAsync(themes.get(i).toString());
                    // The steps run in this order: clear app.videoImages, store the new theme and
                    // its name in App, restart the preview, then start ImageCreatorService.
                    app.videoImages.clear();
                    app.selectedTheme = themes.get(i);
                    app.setThemeName(app.selectedTheme.toString());
                    previewActivity.restartPreview();
                    Intent intent = new Intent(app, ImageCreatorService.class);
                    intent.putExtra("selected_theme", app.getSelectedTheme());
                    app.startService(intent);
                    // The highlight index is set last. notifyDataSetChanged then rebinds every
                    // row, so both the icon and the checkbox move to the tapped row.
                    selectedPosition = i;
                    notifyDataSetChanged();
                }
            }
        };
        themeViewHolder.container.setOnClickListener(clickListener);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ThemeViewHolder(this.inflater.inflate(R.layout.movie_theme_items, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // One row per TransitionTheme value, fixed when the adapter is built.
        return this.themes.size();
    }
}
