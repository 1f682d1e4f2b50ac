/*
 * Displays the static FAQ layout under a white status bar; the only interaction is the back row,
 * which finishes the activity.
 */
package org.dalsaren.laboratoryfree.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;

public class FAQActivity extends BaseActivity {

    private RelativeLayout backLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        findViews();
        setListeners();
    }

    private void findViews() {
        //返回
        backLayout = findViewById(R.id.faq_back_rl);
    }

    private void setListeners() {
        //返回
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen opened the FAQ.
                finish();
            }
        });
    }
}
