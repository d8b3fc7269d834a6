/*
 * Shows the selected images in a three-column grid where they can be reordered by dragging, then
 * renders each to the video frame size and saves it as a JPEG. Drag moves swap items through the
 * adapter, mark the shared App list as changed and record the lowest index touched in App.minPos.
 * goToAnimation runs SaveImagesTask, which shows a progress dialog and writes the files off the
 * main thread. It then either returns RESULT_OK to a calling preview or starts PreviewActivity
 * with the saved paths. onResume clears those paths and applies any replacement image left in
 * PendingSelection.
 */
package com.cylerel.videomaker.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.BitmapUtils;
import com.cylerel.videomaker.Utils.PendingSelection;
import com.cylerel.videomaker.adapter.ImageListAdapter;
import com.cylerel.videomaker.model.ImageItem;
import com.simbaone.videomaker.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageEditActivity extends AppCompatActivity {
    private RecyclerView albumList;
    private ImageListAdapter adapter;
    /**
     * Static, so it keeps its value across instances; onCreate overwrites it only when the
     * launching intent carries extras.
     */
    private static String mediaType;
    /**
     * Filled by SaveImagesTask and cleared in onResume, so each save starts from an empty list and
     * no path is passed twice.
     */
    ArrayList<String> savedImagePaths;
    ACProgressFlower progressDialog;
    /**
     * True when the activity was launched with the extra_from_preview extra, and then openPreview
     * returns to the caller instead of starting a new PreviewActivity.
     */
    public boolean fromPreview = false;

    public App app;

    ImageView backButton;

    private void initViews() {
        albumList = findViewById(R.id.rvVideoAlbum);
        backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    private void openPreview() {
        // Edit mode, switched on in onCreate, ends here on both paths.
        app.isEditMode = false;
        if (fromPreview) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(ImageEditActivity.this, PreviewActivity.class);
            intent.putExtra("type", mediaType);
            intent.putExtra("imageData", savedImagePaths);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void setupAlbumList() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        adapter = new ImageListAdapter(this);
        albumList.setLayoutManager(gridLayoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setAdapter(adapter);
        new ItemTouchHelper(dragCallback).attachToRecyclerView(albumList);
    }

    ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning true lets ItemTouchHelper go on to call onMoved, where the swap actually
            // happens.
            return true;
        }


        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag is allowed in all four directions, as a grid needs, and no swipe flags are set,
            // so swiping stays off.
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            // the position just past the last image cannot take part in a move
            if (app.getSelectedImages().size() == fromPos ||
                    app.getSelectedImages().size() == toPos) {
                return;
            }

            // Swaps by the holders' current adapter positions, then keeps App.minPos as the
            // smallest index touched so far. For example, with minPos 5, a move from 4 to 2 sets
            // it to 2.
            adapter.swapItems(dragged.getAdapterPosition(), target.getAdapterPosition());
            app.minPos = Math.min(app.minPos, Math.min(fromPos, toPos));
            App.isImageListChanged = true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // Once the drag ends, rebinding every item refreshes the grid after the swaps made
                // during the drag.
                adapter.notifyDataSetChanged();
            }
        }
    };

    public void goToAnimation(View view) {
        // Runs on the main thread, and the task shows the progress dialog in onPreExecute before
        // the background work starts.
        new SaveImagesTask().execute();
    }


    /**
     * Writes each selected image, composed to App.VIDEO_WIDTH by App.VIDEO_HEIGHT, as a JPEG into
     * Pic2Video/.temp1 on external storage.
     */
    public class SaveImagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Each item's saved path is written back into this shared selection list, so other
            // code holding the list can find the file.
            ArrayList<ImageItem> images = app.getSelectedImages();
            for (int i = 0; i < images.size(); i++) {
                Bitmap bitmap = BitmapUtils.decode(images.get(i).imagePath);
                Bitmap background = BitmapUtils.resize(bitmap, App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
                // The image is composed onto a copy of itself resized to the frame size. Both
                // inputs are recycled after compose returns, and only the result is written.
                Bitmap result = BitmapUtils.compose(bitmap, background, App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
                background.recycle();
                bitmap.recycle();
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                folder = new File(folder, "Pic2Video");
                folder = new File(folder, ".temp1");

                if (folder.exists()) {
                    folder.delete();
                }

                if (!folder.exists()) {
                    folder.mkdir();
                }
                // The index is zero-padded to at least two digits: i=3 gives img03.jpg and i=123
                // gives img123.jpg.
                File file = new File(folder, String.format("img%02d.jpg", i));
                // If opening, compressing or closing throws, the error is only printed and the
                // loop moves on. savedImagePaths can then end up shorter than the selection.
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream outputStream = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    app.getSelectedImages().get(i).setSavedPath(String.valueOf(file));
                    outputStream.close();
                    savedImagePaths.add(String.valueOf(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after every image has been processed, and the dialog is
            // dismissed once navigation has started.
            openPreview();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit_0);
        ACProgressFlower.Builder progressBuilder = new ACProgressFlower.Builder(this);
        progressBuilder.direction(100);
        progressBuilder.themeColor(Color.WHITE);
        progressBuilder.text("Please Wait");
        progressBuilder.textSize(6);
        progressBuilder.fadeColor(Color.DKGRAY);
        progressDialog = progressBuilder.build();
        // Built up front and kept hidden until SaveImagesTask shows it.
        progressDialog.dismiss();
        savedImagePaths = new ArrayList<>();
        if (getIntent().getExtras() != null) {
            mediaType = getIntent().getStringExtra("type");
        }
        fromPreview = getIntent().hasExtra("extra_from_preview");
        app = App.getInstance();
        app.isEditMode = true;
        initViews();
        setupAlbumList();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses a dialog that may still be showing when this screen returns, then clears the
        // saved paths so the next save starts fresh.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        savedImagePaths.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // A replacement chosen on another screen is applied only when both an image and a position
        // other than -1 are set. The pending state is reset either way, so it is used at most
        // once.
        if (PendingSelection.hasPending) {
            if (PendingSelection.image != null && PendingSelection.position != -1) {
                app.replaceImage(PendingSelection.image, PendingSelection.position);
                adapter.notifyDataSetChanged();
            }
            PendingSelection.hasPending = false;
            PendingSelection.image = null;
            PendingSelection.position = -1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the image selection screen and finishes this one, rather than following the
        // default back stack.
        Intent intent = new Intent(this, ImageSelectionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
