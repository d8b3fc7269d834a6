/*
 * Callback taking the clicked View and an item of type T; SelectedImageAdapter uses it to report
 * which image was removed.
 */
package com.cylerel.videomaker.adapter;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, T t);
}
