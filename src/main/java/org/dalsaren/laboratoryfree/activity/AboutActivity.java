/*
 * Shows the about screen. onCreate inflates the layout, tints the status bar white, looks up the
 * five views, writes a fixed version label and then attaches the click handlers. Most handlers
 * hand off to other apps: a mail chooser with a pre-filled body, the clipboard on long press, a
 * browser for the privacy page and the store listing through openMarket. Back just finishes. The
 * handlers use the context and laboratoryApp fields set up by BaseActivity.
 */
package org.dalsaren.laboratoryfree.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;

public class AboutActivity extends BaseActivity{
    private RelativeLayout backRl;
    private TextView versionTextView;
    private RelativeLayout emailRl;
    private RelativeLayout ratingRl;
    private RelativeLayout privacyRl;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        // initViews has to run before the version label is set and before bindListeners, because
        // both dereference the fields it fills.
        initViews();
        versionTextView.setText("V3.1.5");
        bindListeners();
    }

    private void initViews() {
        backRl = findViewById(R.id.about_back_rl);
        versionTextView = findViewById(R.id.about_version_tv);
        emailRl = findViewById(R.id.about_email_rl);
        ratingRl = findViewById(R.id.about_rating_rl);
        privacyRl = findViewById(R.id.about_privacy_rl);
    }

    private void bindListeners() {
        emailRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mailto: URI with ACTION_SENDTO limits the chooser to apps that accept an
                // address to write to.
                Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                // Pre-fills the mail body with the user id and the group of the first proxy
                // server, each left blank while not logged in or without servers. The leading
                // blank lines leave room above them for the user's message.
                LoginInfo loginInfo = laboratoryApp.getLoginInfo();
                List<ProxyServerInfo> servers = laboratoryApp.getProxyServerList();
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n用户id: \n" + (loginInfo == null ? "" : loginInfo.getMemberInfo().getUserId())
                        + "\n分组: " + (servers.isEmpty() ? "" : servers.get(0).getGroupId()));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.select_email_app)));
            }
        });
        emailRl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press copies the contact address instead of opening an app, and confirms
                // it with a short toast.
                String currentEmail = getResources().getString(R.string.my_email);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(currentEmail);
                Toast.makeText(context, getResources().getString(R.string.email_copy_to_clipboard), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the plain click handler does not also
                // fire and open the chooser.
                return true;
            }
        });
        backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ratingRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
        privacyRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy page opens in whatever app handles ACTION_VIEW for a web URI.
                Uri uri = Uri.parse("http://file.vendor.example/user_policy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Tries the market: URI pinned to the store app first. If startActivity throws, for example
     * because that app is absent, the catch opens the web listing for the same package id instead.
     * Both intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    public void openMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=org.dalsaren.laboratoryfree");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage restricts resolution to that one package, so startActivity throws when it
            // is not installed, and that exception is what drives the fallback branch.
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=org.dalsaren.laboratoryfree");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
