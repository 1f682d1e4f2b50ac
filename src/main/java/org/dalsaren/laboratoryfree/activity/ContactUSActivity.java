/*
 * Shows the contact options. Tapping the email row opens an email app chooser with a message
 * prefilled with the user id and the proxy group, and long-pressing the same row copies the email
 * address to the clipboard. Long-pressing the telegram row copies a text to the clipboard, and the
 * back row finishes the activity. Each copy is confirmed with a toast.
 */
package org.dalsaren.laboratoryfree.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;

public class ContactUSActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout telegramLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        setContentView(R.layout.activity_contact_us);
        findViews();
        setListeners();
    }

    private void findViews() {
        //back btn
        backLayout = findViewById(R.id.contact_back_rl);
        //email
        emailLayout = findViewById(R.id.contact_email_rl);
        //telegram
        telegramLayout = findViewById(R.id.contact_telegram_rl);
    }

    private void setListeners() {
        //返回
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //邮箱
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses, with the address from resources already filled in.
                Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                StringBuilder sb = new StringBuilder();
                // The leading blank lines leave room for the user's own message above the user id
                // and group lines.
                sb.append("\n\n\n\n\n\n用户id: \n");
                // Left blank while not logged in.
                if (laboratoryApp.getLoginInfo() != null) {
                    sb.append(laboratoryApp.getLoginInfo().getMemberInfo().getUserId());
                }
                sb.append("\n分组: ");
                // The group id of the first proxy server, left blank without servers.
                if (!laboratoryApp.getProxyServerList().isEmpty()) {
                    sb.append(laboratoryApp.getProxyServerList().get(0).getGroupId());
                }
                it.putExtra(Intent.EXTRA_TEXT, sb.toString());
                // Wrapping the intent in a chooser makes the user pick an email app each time
                // instead of going straight to a default.
                startActivity(Intent.createChooser(it,
                        getResources().getString(R.string.select_email_app)));
            }
        });

        //邮箱长按
        emailLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String email = getResources().getString(R.string.my_email);
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.
                        CLIPBOARD_SERVICE);
                // Copies the same resource address that the mailto URI uses.
                clipboardManager.setText(email);
                Toast.makeText(context, getResources().getString(R.string.email_copy_to_clipboard),
                        Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so releasing the finger does not also
                // fire the click that opens the email chooser.
                return true;
            }
        });

        //telegram长按
        telegramLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The copied text comes from this literal in code rather than from a string
                // resource.
                String telegramInfo = "";
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.
                        CLIPBOARD_SERVICE);
                clipboardManager.setText(telegramInfo);
                Toast.makeText(context, getResources().getString(R.string
                                .telegram_copy_to_clipboard),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

}
