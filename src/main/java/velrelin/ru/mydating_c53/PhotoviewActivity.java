/*
 * Shows a profile's photos at full width in a vertical layout. onCreate reads the image_b_names
 * string array from the intent and adds one ImageView for each non-empty entry, which Picasso then
 * fills, showing nophoto2 while loading or on failure.
 */
package velrelin.ru.mydating_c53;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

/**
 * A profile's photos (extra image_b_names, their URLs), one under another.
 */
public class PhotoviewActivity extends AppCompatActivity {
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        setTitle(R.string.Photos);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        String[] image_b_names = getIntent().getStringArrayExtra("image_b_names");
        LinearLayout ll_photoview = (LinearLayout) findViewById(R.id.ll_photoview);
        // A missing extra ends the loop at once, so the screen stays empty.
        for (int i = 0; image_b_names != null && i < image_b_names.length; i++) {
            if (!image_b_names[i].equals("")) {
                ImageView imageView_photo = new ImageView(this);
                // Lets the view resize to the picture's aspect ratio instead of keeping a fixed
                // box.
                imageView_photo.setAdjustViewBounds(true);
                // The view is added before loading, so screen order follows array order no matter
                // which image arrives first.
                ll_photoview.addView(imageView_photo);
                Picasso.with(this).load(image_b_names[i]).placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2).into(imageView_photo);
            }
        }
    }
}
