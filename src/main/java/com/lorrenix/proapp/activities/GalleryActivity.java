/*
 * Full-screen image pager. openGallery passes a list of image Uris and a start index as intent
 * extras, and onCreate reads both back. onCreate binds a ViewPager to an inner adapter that builds
 * one ImageView per page and loads the Uri into it with Glide. A "current/total" label is
 * refreshed through this activity's own page-change callback.
 */
package com.lorrenix.proapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.helpers.SimpleOnPageChangeListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements SimpleOnPageChangeListener {

    private List<Uri> images;

    private TextView tvPage;
    private ViewPager viewPager;
    private PagerAdapter adapter;

    /**
     * The "images" and "position" keys must match the ones onCreate reads; the list is an
     * ArrayList so it can be put as a parcelable list extra.
     */
    public static void openGallery(Context context, ArrayList<Uri> images, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putParcelableArrayListExtra("images", images);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Get images
        images = getIntent().getParcelableArrayListExtra("images");

        // Find views
        tvPage = findViewById(R.id.ag_page);
        viewPager = findViewById(R.id.ag_view_pager);

        // Setup pager
        adapter = new GalleryPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // Show selected image
        int position = getIntent().getIntExtra("position", 0);
        // ViewPager reports onPageSelected only when the item changes, and a new pager already
        // sits at 0.
        viewPager.setCurrentItem(position);

        // Start index 0 never fires the listener, so the label is set here by hand; any other
        // index is labelled by the callback registered above.
        if (position == 0) {
            onPageSelected(0);
        }
    }

    public void onCloseClicked(View view) {
        finish();
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so the second of five images shows "2/5".
        String pageText = String.format("%d/%d", position + 1, images.size());
        tvPage.setText(pageText);
    }

    /**
     * Reads the outer activity's images list, so it must be set before setAdapter.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Glide.with(container)
                    .load(images.get(position))
                    .into(imageView);

            container.addView(imageView);
            // The ImageView is its own page key, which isViewFromObject matches by identity and
            // destroyItem casts back to remove.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            // If the "images" extra was missing, the pager has zero pages instead of failing on a
            // null list.
            return images != null ? images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
