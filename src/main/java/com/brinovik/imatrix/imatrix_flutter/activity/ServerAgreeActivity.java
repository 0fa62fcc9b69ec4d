/*
 * Screen that shows a fixed web page in a WebView under a title taken from the launching intent.
 * The back control finishes the activity. BaseActivity calls initViewIds before initData, so every
 * view used here is bound before use.
 */
package com.brinovik.imatrix.imatrix_flutter.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinovik.imatrix.imatrix_flutter.R;
import com.brinovik.imatrix.imatrix_flutter.base.BaseActivity;

public class ServerAgreeActivity extends BaseActivity {

    private WebView service_view;
    private TextView tv_word;
    private TextView tvTitle;
    private FrameLayout flBack;
    String mHtmlUrl;
    String mHtmlTitle;

    public static final String HTML_URL = "html_url";
    public static final String HTML_TITLE = "html_title";

    @Override
    public void initView() {
    }

    @Override
    public void initViewIds() {
        service_view =  findViewById(R.id.service_view);
        tv_word =  findViewById(R.id.tv_word);
        tvTitle =  findViewById(R.id.tvTitle);
        flBack =  findViewById(R.id.flBack);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mHtmlUrl = "https://www.service.example/index.php?catid=32";
        // With no HTML_TITLE extra this is null, and the title TextView then shows empty text.
        mHtmlTitle = getIntent().getStringExtra(HTML_TITLE);
        flBack.setOnClickListener(v -> finish());

        tvTitle.setText(mHtmlTitle);
        // The page loads only after the title and back handler are set.
        service_view.loadUrl(mHtmlUrl);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_service_agree;
    }
}
