package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;

/**
 * アプリアバウト画面用Fragment
 */
public class AboutFragment extends ClockBaseFragment {

    /**
     * URLを開くOnClickListenerを設定します
     *
     * @param rootView ルートView
     * @param buttonId ボタンID
     * @param urlId    URLリソースID
     */
    private void setOpenUrlOnClick(View rootView, int buttonId, final int urlId) {

        // Each call binds one button to one URL resource. The URL string is resolved only when the
        // button is clicked, using the clicked view's context.
        View button = rootView.findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getContext().getString(urlId);

                // ACTION_VIEW with the parsed URI lets the system pick the handling app. If no app
                // can take it, startActivity throws, and the failure is only logged, so nothing
                // visible happens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception ignoreMe) {
                    LogUtil.debug("AboutFragment", "Failed to open URL: " + url);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.about_fragment, container, false);

        // The application context is used here only for reading resources.
        Context context = getContext().getApplicationContext();

        // PCLヘッダ
        {
            // PCLのURL表示UIの表示非表示を取得
            final boolean PCL_URL_VISIBLE = context.getResources().getBoolean(R.bool.about_show_pcl);

            // When the flag is false, the whole header container is set to GONE and its text is
            // never filled.
            if (PCL_URL_VISIBLE) {
                String CHARACTER_NAME = context.getString(R.string.about_character_name);
                String CHARACTER_AUTHOR = context.getString(R.string.about_character_author);

                // キャラ名と原作者をPCLヘッダ文字列に反映
                {
                    String s = context.getString(R.string.about_pcl_text);
                    // replace swaps every occurrence of a placeholder. For example, the template
                    // "#name# by #author#" with name A and author B becomes "A by B".
                    s = s.replace("#name#", CHARACTER_NAME);
                    s = s.replace("#author#", CHARACTER_AUTHOR);
                    ((TextView) rootView.findViewById(R.id.pcl_text)).setText(s);
                }

                rootView.findViewById(R.id.pcl).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.pcl).setVisibility(View.GONE);
            }

            // キャラ名と原作者をキャラパッケージ版権表記に反映
            {
                // This line is filled regardless of the header flag. Name and author are read
                // again because the header's locals exist only in the visible branch.
                String s = context.getString(R.string.about_character_copyright);
                s = s.replace("#name#", context.getString(R.string.about_character_name));
                s = s.replace("#author#", context.getString(R.string.about_character_author));
                ((TextView) rootView.findViewById(R.id.character_copyright)).setText(s);
            }
        }

        // 外部Webサイトを開くボタンの操作処理
        {
            // Ten button and URL pairs. Each button id must exist in about_fragment, because
            // findViewById would otherwise return null and the listener call would fail.
            setOpenUrlOnClick(rootView, R.id.author_web, R.string.about_author_web_url);
            setOpenUrlOnClick(rootView, R.id.illustration_web, R.string.about_illustration_web_url);
            setOpenUrlOnClick(rootView, R.id.pcl_web, R.string.about_pcl_url);
            setOpenUrlOnClick(rootView, R.id.character_web, R.string.about_character_url);
            setOpenUrlOnClick(rootView, R.id.technology_web, R.string.about_technology_url);
            setOpenUrlOnClick(rootView, R.id.j_ogg_web, R.string.about_library_j_ogg_url);
            setOpenUrlOnClick(rootView, R.id.android_web, R.string.about_library_android_web_url);
            setOpenUrlOnClick(rootView, R.id.android_license, R.string.about_library_android_license_web_url);
            setOpenUrlOnClick(rootView, R.id.icons_web, R.string.about_library_icons_web_url);
            setOpenUrlOnClick(rootView, R.id.icons_license, R.string.about_library_icons_license_web_url);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is set after the base class has handled the created view.
        super.onViewCreated(view, savedInstanceState);

        // スクリーン依存ヘッダタイトルを設定
        setTitleResId(R.string.top_button_to_information);
    }

}
