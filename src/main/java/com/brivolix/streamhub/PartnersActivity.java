/*
 * Shows a vertical list of partner logo images whose URLs come from the shared config's
 * appSettings. onCreate applies styles and an optional background color. It attaches the adapter
 * and layout manager only when the URL list exists. Each row loads its image with Glide, sized
 * from the display width. The home button acts as back.
 */
package com.brivolix.streamhub;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.brivolix.streamhub.model.Style;

import java.util.List;

public class PartnersActivity extends AppCompatActivity {

    private static String TAG = PartnersActivity.class.getName();
    private RecyclerView listPartners;
    private GeneralSettings generalSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partners);

        generalSettings = GeneralSettings.getInstance();
        generalSettings.processStyle(this, generalSettings.config.styles, true, true, true);

        Style partnersBackground = generalSettings.getStyleFromName("PartnersBackgroundColor");
        if (partnersBackground != null) {
            // Color.parseColor throws IllegalArgumentException when the style's backgroundColor is
            // not a color string it accepts, such as "#RRGGBB".
            findViewById(R.id.background).setBackgroundColor(Color.parseColor(partnersBackground.styleProperties.backgroundColor));
        }

        listPartners = (RecyclerView) findViewById(R.id.listPartners);
        // When the URL list is null, the RecyclerView gets no adapter or layout manager and shows
        // nothing.
        if(generalSettings.config.appSettings.partnersLogoImage != null) {
            PartnersAdapter partnersAdapter = new PartnersAdapter(generalSettings.config.appSettings.partnersLogoImage);
            listPartners.setAdapter(partnersAdapter);
            listPartners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class PartnersAdapter extends RecyclerView.Adapter {
        List<String> listImageUrl;

        public PartnersAdapter(List<String> listImageUrl) {
            this.listImageUrl = listImageUrl;
        }

        @Override
        public int getItemCount() {
            // The item count follows the list passed to the constructor, so rows map one-to-one to
            // URL entries by position.
            return listImageUrl.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_partners_item, parent, false);
            return new PartnersAdapterHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PartnersAdapterHolder imagesAdapterViewHolder = (PartnersAdapterHolder) holder;
            String url = listImageUrl.get(position);
            Log.d(TAG, "onBindViewHolder: " + url);
            // A null or empty entry skips loading and leaves the row's ImageView as it was.
            if (url != null && !url.isEmpty()) {
                final DisplayMetrics metrics = new DisplayMetrics();
                // Display metrics are read on each bind to size the request.
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Glide scales the image to fit inside a box half the screen wide and a quarter
                // tall, keeping its aspect ratio. For example, a 1080 px wide screen gives a 540
                // by 270 px box.
                RequestOptions options = new RequestOptions()
                        .override(metrics.widthPixels / 2, metrics.widthPixels / 4)
                        .fitCenter();
                Glide.with(PartnersActivity.this)
                        .load(url)
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(imagesAdapterViewHolder.imgPartner);
            }
        }

        public class PartnersAdapterHolder extends RecyclerView.ViewHolder {
            protected ImageView imgPartner;

            public PartnersAdapterHolder(View v) {
                super(v);
                // The item layout must contain a view with id imgPartner, or the holder's image is
                // null.
                imgPartner = (ImageView) v.findViewById(R.id.imgPartner);
            }
        }
    }
}
