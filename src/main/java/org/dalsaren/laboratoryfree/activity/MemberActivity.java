/*
 * Shows the membership screen with a white status bar and a back row that finishes the activity.
 * bindViews must run before setListeners, because the listener is attached to the row that
 * bindViews looks up, and the layout must already be set for that lookup to find it.
 */
package org.dalsaren.laboratoryfree.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;

/**
 * 会员
 */
public class MemberActivity extends BaseActivity {

    private RelativeLayout backRl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        bindViews();
        setListeners();
    }

    private void bindViews() {
        backRl = findViewById(R.id.faq_back_rl);
    }

    private void setListeners() {
        backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
