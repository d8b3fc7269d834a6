/*
 * Lets the user pick images from albums into the selection list held by the App singleton, showing
 * the picks in a strip that expands into a grid panel, and moves on to ImageEditActivity once more
 * than two images are chosen. onCreate reads the intent extras, then calls bindViews,
 * setupRecyclers and setListeners in that order, because the listeners use adapters built in
 * setupRecyclers and views found in bindViews. The three adapters and the count labels all mirror
 * App's selection, so after each change the code rereads its size and rebinds the lists it
 * affects. The static needsRefresh flag is set on pause and consumed on resume, so counts and
 * lists are resynced from App whenever the screen returns to the foreground.
 */
package com.cylerel.videomaker.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.FolderGallery.view.ExpandIconView;
import com.cylerel.videomaker.FolderGallery.view.VerticalSlidingPanel;
import com.cylerel.videomaker.adapter.AlbumAdapter;
import com.cylerel.videomaker.adapter.ImageAdapter;
import com.cylerel.videomaker.adapter.ItemClickListener;
import com.cylerel.videomaker.adapter.SelectedImageAdapter;
import com.simbaone.videomaker.R;

public class ImageSelectionActivity extends AppCompatActivity implements VerticalSlidingPanel.PanelSlideListener {


    RecyclerView albumList;
    RecyclerView imageList;
    private TextView imageCountText;
    private AlbumAdapter albumAdapter;
    private ImageAdapter imageAdapter;
    RecyclerView selectedList;
    private SelectedImageAdapter selectedAdapter;
    /**
     * Static, so it outlives this instance; onCreate only overwrites it when the intent has
     * extras, so an intent without extras keeps the previous value, which is then forwarded to the
     * editor.
     */
    private static String mediaType;
    private ExpandIconView dragArrow;
    private VerticalSlidingPanel overviewPanel;
    private View defaultHomeView;

    TextView titleText;
    ImageView backButton;
    TextView nextText;
    /**
     * Set in onPause and cleared in onResume; it is static, so any instance's pause marks the next
     * resume as needing a resync.
     */
    public static boolean needsRefresh = false;
    private Button clearButton;

    /**
     * Resets the flag so a new instance's first onResume, which follows onCreate without a pause,
     * skips the resync that setupRecyclers already covers.
     */
    public ImageSelectionActivity() {
        needsRefresh = false;
    }


    private void setListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        // An album tap only rebinds the image grid; the listener itself does not change the
        // selection.
        albumAdapter.setOnItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object data) {
                imageAdapter.notifyDataSetChanged();
            }
        });
        // After each image tap the selection size is reread to update the count, the Next label
        // and the strip, and the rv_selected container is shown only while at least one image is
        // selected.
        imageAdapter.setOnItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object data) {
                imageCountText.setText(String.valueOf(app.getSelectedImages().size()));
                nextText.setText(getResources().getString(R.string.next) + " (" + app.getSelectedImages().size() + ")");
                selectedAdapter.notifyDataSetChanged();
                if (app.getSelectedImages().size() > 0) {
                    findViewById(R.id.rv_selected).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rv_selected).setVisibility(View.GONE);
                }
            }
        });
        // Mirrors the image-tap handler, but rebinds the image grid instead of the strip so
        // removed images lose their selected state there.
        selectedAdapter.setRemoveListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object data) {
                imageCountText.setText(String.valueOf(app.getSelectedImages().size()));
                nextText.setText(getResources().getString(R.string.next) + " (" + app.getSelectedImages().size() + ")");
                imageAdapter.notifyDataSetChanged();
                if (app.getSelectedImages().size() > 0) {
                    findViewById(R.id.rv_selected).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.rv_selected).setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Besides finding views, this makes the settings header the panel's drag handle and registers
     * this activity for slide callbacks.
     */
    private void bindViews() {
        imageCountText = findViewById(R.id.tvImageCount);
        dragArrow = findViewById(R.id.settings_drag_arrow);
        albumList = findViewById(R.id.rvAlbum);
        imageList = findViewById(R.id.rvImageAlbum);
        selectedList = findViewById(R.id.rvSelectedImagesList);
        overviewPanel = findViewById(R.id.overview_panel);
        overviewPanel.setEnableDragViewTouchEvents(true);
        overviewPanel.setDragView(this.findViewById(R.id.settings_pane_header));
        overviewPanel.setPanelSlideListener(this);
        defaultHomeView = findViewById(R.id.default_home_screen_panel);
        clearButton = findViewById(R.id.btnClear);
        titleText = findViewById(R.id.toolabr_title);
        backButton = findViewById(R.id.toolbar_back);
        nextText = findViewById(R.id.toolbar_next);

        titleText.setText(getResources().getString(R.string.photos));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private App app;
    /**
     * True when the intent carries extra_from_preview; in that mode Next does nothing and Back
     * returns RESULT_OK without clearing the selection.
     */
    public boolean fromPreview = false;

    private void clearSelection() {
        // Removes from the last index down so the remaining indices do not shift while removing;
        // with 3 items it removes index 2, then 1, then 0.
        for (int i = app.getSelectedImages().size() - 1; i >= 0; i--) {
            app.removeSelectedImage(i);
        }
        imageCountText.setText("0");
        nextText.setText(getResources().getString(R.string.next) + " (0)");
        findViewById(R.id.rv_selected).setVisibility(View.GONE);
        selectedAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
    }


    /**
     * Album list is a vertical list, images are a 3-column grid and picks are a horizontal strip;
     * the count label is seeded here because the first onResume skips its refresh.
     */
    private void setupRecyclers() {
        albumAdapter = new AlbumAdapter(this);
        imageAdapter = new ImageAdapter(this);
        selectedAdapter = new SelectedImageAdapter(this);
        albumList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setAdapter(albumAdapter);
        imageList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        imageList.setItemAnimator(new DefaultItemAnimator());
        imageList.setAdapter(imageAdapter);
        selectedList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedList.setItemAnimator(new DefaultItemAnimator());
        selectedList.setHasFixedSize(false);
        selectedList.setAdapter(selectedAdapter);
        imageCountText.setText(String.valueOf(app.getSelectedImages().size()));


        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least three images: with exactly 2 selected the toast is shown, with 3
                // the editor opens.
                if (app.getSelectedImages().size() > 2) {
                    if (!fromPreview) openImageEditor();
                } else {
                    Toast.makeText(ImageSelectionActivity.this, "Please Select more then 2 Images for create video", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The media type from the launching intent is passed on as "type", and this screen is finished
     * so it is not left behind the editor.
     */
    private void openImageEditor() {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("type", mediaType);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The arrow icon tracks the panel's slide fraction directly.
        if (dragArrow != null)
            dragArrow.setFraction(slideOffset, false);

        // The home view is shown once the offset reaches 0.005 and hidden below it; visibility is
        // only set when it actually changes.
        if (slideOffset >= 0.005f) {
            if (defaultHomeView != null && defaultHomeView.getVisibility() != View.VISIBLE) {
                defaultHomeView.setVisibility(View.VISIBLE);

            }
        } else {
            if (defaultHomeView != null && defaultHomeView.getVisibility() == View.VISIBLE) {
                defaultHomeView.setVisibility(View.GONE);

            }
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        if (defaultHomeView != null) {
            defaultHomeView.setVisibility(View.VISIBLE);
        }
        // Collapsing returns the picks to a single horizontal row and turns off allowAdd before
        // rebinding.
        selectedList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedList.getLayoutManager().setItemPrefetchEnabled(false);
        selectedAdapter.allowAdd = false;
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPanelExpanded(View panel) {
        if (defaultHomeView != null) {
            defaultHomeView.setVisibility(View.GONE);
        }
        // Expanding shows the picks as a 6-column grid with allowAdd turned on; a fresh layout
        // manager is set each time the panel changes state.
        selectedList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 6));
        selectedList.getLayoutManager().setItemPrefetchEnabled(false);
        selectedAdapter.allowAdd = true;
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPanelAnchored(View panel) {

    }

    @Override
    public void onPanelShown(View panel) {

    }

    @Override
    public void onBackPressed() {
        // An expanded panel takes the first Back press and is only collapsed.
        if (overviewPanel.isExpanded()) {
            overviewPanel.collapsePane();
        } else {
            if (fromPreview) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Outside preview mode, Back discards the selection cache and every selected image
                // before returning to HomeActivity.
                app.selectionCache.clear();
                app.clearAllSelection();
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection);

        if (getIntent().getExtras() != null) {
            mediaType = getIntent().getStringExtra("type");
        }
        app = App.getInstance();
        // Only the presence of the extra matters; its value is never read.
        fromPreview = getIntent().hasExtra("extra_from_preview");
        bindViews();
        setupRecyclers();
        setListeners();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        needsRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after any pause, so the labels, the strip container and both adapters are resynced
        // from App's current selection.
        if (needsRefresh) {
            needsRefresh = false;
            imageCountText.setText(String.valueOf(app.getSelectedImages().size()));
            nextText.setText(getResources().getString(R.string.next) + " (" + app.getSelectedImages().size() + ")");
            if (app.getSelectedImages().size() > 0) {
                findViewById(R.id.rv_selected).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rv_selected).setVisibility(View.GONE);
            }
            // Exceptions from rebinding are caught and printed so a resume never fails on them.
            try {
                imageAdapter.notifyDataSetChanged();
                selectedAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
