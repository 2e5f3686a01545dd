/*
 * Shows a full-screen, five-page intro in a ViewPager2, with a row of dot indicators created to
 * match the page count. Next moves forward a page, and on the last page it leaves through
 * onBackPressed, as Skip always does. A page-scroll callback changes the button text and
 * highlights the dot for the current page.
 */
package com.cyrilin.a5echaractersheet;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.cyrilin.a5echaractersheet.Adapters.TutorialAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView adds content, which is
        // why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tutorial);

        ViewPager2 viewPager2 = findViewById(R.id.tutorialPager);

        // These page texts also set the number of dots and decide which page counts as the last.
        List<String> temp = new ArrayList<>();
        temp.add("Welcome to\n5e Character Sheet");
        temp.add("Add content\nfrom our forums");
        temp.add("3");
        temp.add("4");
        temp.add("Enjoy, and please\ngive us your feedback.");

        TutorialAdapter adapter = new TutorialAdapter(this, temp);
        viewPager2.setAdapter(adapter);

        final LinearLayout roundButtons = findViewById(R.id.tabLayout);

        //one page indicator dot per page
        for(int j=0; j<temp.size(); j++) {
            TextView textView = new TextView(this);
            textView.setText("\u2022");
            textView.setPadding(6, 0, 6, 0);
            textView.setTextSize(44);
            textView.setTextColor(getResources().getColor(R.color.back));

            roundButtons.addView(textView);
        }

        final TextView next = findViewById(R.id.nextID);
        final View skip = findViewById(R.id.skipID);

        skip.setOnClickListener(v -> {
            onBackPressed();
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page (index 4 of the five), Next closes the tutorial instead of
                // paging.
                if(viewPager2.getCurrentItem() == temp.size()-1) {
                    onBackPressed();
                } else {
                    viewPager2.setCurrentItem(viewPager2.getCurrentItem()+1);
                }
            }
        });

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This runs on every scroll step, so the label and the dots follow the current
                // item while swiping. All dots are reset to the base colour before the current one
                // is highlighted, which relies on there being one dot per page.
                if(viewPager2.getCurrentItem() == temp.size()-1) {
                    next.setText("Got it!");
                } else {
                    next.setText("Next ->");
                }

                for(int i=0; i<roundButtons.getChildCount(); i++) {
                    ((TextView) roundButtons.getChildAt(i)).setTextColor(getResources().getColor(R.color.back));
                }
                ((TextView)roundButtons.getChildAt(viewPager2.getCurrentItem())).setTextColor(getResources().getColor(R.color.colorPrimaryTrans));
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
    }
}
