package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.android.http.AbstractRequest;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one Joyple page of the game's server (login, main, profile, clickwrap, eula). The page
 * tells what the user chose by going to a joyple:// address: login signs in with the address's
 * fields, agree tells the click-wrap listener, finish ends the page with the result code in code
 * and the other fields as extras, close closes it (on the login page, a cancelled login).
 */
public class JoypleWebActivity extends Activity {

    private static final String PAGE_URI = "/joyple/page/";

    /**
     * Opens the page for the request code (-1: no result), with the open session's access token,
     * the game language and the view, where there are such.
     */
    public static void open(Activity activity, String page, Object view, int requestCode) {
        Joyple joyple = Joyple.getInstance();
        Uri.Builder url = Uri.parse(AbstractRequest.resolve(PAGE_URI + page)).buildUpon();
        Object[] query = {"access_token", joyple.isAlreadyLogin() ? joyple.getAccessToken() : null,
                "lang", joyple.getGameLanguage(), "view", view};
        for (int i = 0; i < query.length; i += 2) {
            if (query[i + 1] != null) {
                url.appendQueryParameter((String) query[i], String.valueOf(query[i + 1]));
            }
        }
        activity.startActivityForResult(new Intent(activity, JoypleWebActivity.class).setData(url.build()), requestCode);
    }

    private boolean loginPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginPage = "login".equals(getIntent().getData().getLastPathSegment());
        if (loginPage) {
            Joyple.getInstance().loginPage = this;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri address = Uri.parse(url);
                if (!"joyple".equals(address.getScheme())) {
                    return false;
                }
                act(address);
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
    }

    private void act(Uri address) {
        Joyple joyple = Joyple.getInstance();
        switch (String.valueOf(address.getHost())) {
            case "login":
                Map<String, Object> account = new HashMap<String, Object>();
                for (String name : address.getQueryParameterNames()) {
                    account.put(name, address.getQueryParameter(name));
                }
                joyple.authorize(AuthType.JOYPLE, null, account, joyple.statusCallback);
                return;
            case "agree":
                joyple.clickWrapListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT);
                break;
            case "finish":
                Intent data = new Intent();
                for (String name : address.getQueryParameterNames()) {
                    String value = address.getQueryParameter(name);
                    if (name.equals("status") || name.equals("errorCode")) {
                        data.putExtra(name, Integer.parseInt(value));
                    } else {
                        data.putExtra(name, value);
                    }
                }
                setResult(Integer.parseInt(address.getQueryParameter("code")), data);
                break;
            case "close":
                if (loginPage) {
                    joyple.cancelLogin();
                }
                break;
            default:
                return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        act(Uri.parse("joyple://close"));
    }

    @Override
    protected void onDestroy() {
        if (Joyple.getInstance().loginPage == this) {
            Joyple.getInstance().loginPage = null;
        }
        super.onDestroy();
    }
}
