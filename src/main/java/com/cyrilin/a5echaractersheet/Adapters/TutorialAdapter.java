/*
 * Builds the tutorial slides. Each position shows a string from the supplied list plus a second
 * caption and images chosen by position, so the number of strings sets the slide count. Each of
 * the first five positions gets fixed artwork loaded through Picasso, an image height set as a
 * fraction of the screen width, and its own caption and text sizes. Since views are recycled, each
 * bind first resets the text sizes and then applies only the settings its slide needs.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {

    Context context;
    List<String> stringList;

    public TutorialAdapter(Context context, List<String> stringList) {
        this.context = context;
        this.stringList = stringList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates with the adapter's stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.tutorial_slide, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.textView.setText(stringList.get(i));
        // The whole screen's width in pixels, taken from the system resources, sizes the images on
        // each slide. On a 720-pixel screen, slide 0's image is 720 × 0.625 = 450 pixels tall.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Text sizes start from the layout's own, since a recycled view may carry a later slide's.
        // Positions above 4 get only their text, and any other settings left over from a
        // recycled view stay in place.
        viewHolder.textView.setTextSize(28);
        viewHolder.textView2.setTextSize(20);
        switch (i) {
            case 0:
                Picasso.get().load(R.drawable.cs).into(viewHolder.imageView);
                // The width wraps the picture while the height is fixed, and the cast truncates
                // the result. New layout parameters replace whatever a recycled view carried.
                viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.625)));
                viewHolder.textView2.setText("The best Character Sheet\nfor D&D 5th edition");
                // Hidden here and shown again on slides 1 and 4. Slides 2 and 3 leave the
                // visibility as a recycled view had it.
                viewHolder.imageView2.setVisibility(View.GONE);
                break;
            case 1:
                Picasso.get().load(R.drawable.tutorial1).into(viewHolder.imageView);
                viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.625)));
                viewHolder.textView2.setText("Just look for this icon:");
                Picasso.get().load(R.drawable.cs_source).into(viewHolder.imageView2);
                // The icon is shown at its own size, whether the view came from slide 0 or 4.
                viewHolder.imageView2.setVisibility(View.VISIBLE);
                viewHolder.imageView2.setScaleX(1f);
                viewHolder.imageView2.setScaleY(1f);
                break;
            case 2:
                // Slides 2 and 3 replace the list's string, set at the top of the method, with
                // fixed text at a larger size.
                viewHolder.textView.setTextSize(32);
                viewHolder.textView.setText("Most things are usable by clicking.");
                Picasso.get().load(R.drawable.tutorial3).into(viewHolder.imageView);
                // Heights on a 720-pixel screen: 612 pixels here, 576 on slide 3 and 324 on slide
                // 4.
                viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.85)));
                viewHolder.textView2.setText("And editable by long clicking.");
                break;
            case 3:
                viewHolder.textView.setTextSize(32);
                viewHolder.textView.setText("That includes, but not limited to:");
                Picasso.get().load(R.drawable.tutorial4).into(viewHolder.imageView);
                viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.8)));
                // The longer caption on this slide uses 24 instead of the 20 applied above.
                viewHolder.textView2.setTextSize(24);
                viewHolder.textView2.setText("Your skills, feats, proficiencies, equipment and background information");
                break;
            case 4:
                viewHolder.textView.setTextSize(36);
                Picasso.get().load(R.drawable.tutorial2).into(viewHolder.imageView);
                viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.45)));
                viewHolder.textView2.setText("Great games to you!");
                Picasso.get().load(R.drawable.fivestars).into(viewHolder.imageView2);
                // The rating image is drawn at 2.5 times its size in both directions, with its
                // height fixed at 12% of the screen width; on 720 pixels, 86.4 truncates to 86.
                viewHolder.imageView2.setScaleY(2.5f);
                viewHolder.imageView2.setScaleX(2.5f);
                viewHolder.imageView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (width * 0.12)));
                viewHolder.imageView2.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return stringList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textView, textView2;
        private ImageView imageView, imageView2;

        /**
         * Finds the two captions and two images once per inflated slide, for reuse across later
         * binds.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.slideText);
            imageView = itemView.findViewById(R.id.slideImage);
            textView2 = itemView.findViewById(R.id.slideText2);
            imageView2 = itemView.findViewById(R.id.slideImage2);
        }
    }
}
