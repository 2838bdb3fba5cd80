/*
 * Base fragment that remembers which container view it lives in and can push another fragment into
 * that container on the back stack. The container ID is stored in the fragment's arguments under a
 * private key, and the arguments are created on demand. When the key is unset, the fragment's own
 * ID is used instead. Titles are forwarded to the hosting activity.
 */
package net.seldatro.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * アプリのFragmentの基底クラスです。<br/>
 * 画面のタイトルをホストのツールバーに設定し、同じコンテナで別のFragmentを開きます。
 */
public class BaseFragment extends Fragment {

    /**
     * 引数に格納するコンテナのViewのIDのキー
     */
    private static final String KEY_CONTAINER_ID = "BaseFragment.containerId";

    /**
     * Fragmentを配置するコンテナのViewのIDを、Fragmentの引数に設定します。
     *
     * @param fragment Fragment
     * @param containerViewId コンテナのViewのID
     */
    public static void setContentContainer(final Fragment fragment, final int containerViewId) {
        // Reuses existing arguments so that keys set elsewhere are kept, and creates a Bundle only
        // when there is none.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putInt(KEY_CONTAINER_ID, containerViewId);
    }

    /**
     * このFragmentが配置されているコンテナのViewのIDを返します。
     *
     * @return コンテナのViewのID
     */
    public int getContainerId() {
        final Bundle arguments = getArguments();
        // getId is the container ID the fragment was added with, so a fragment added without this
        // helper still gets a usable answer.
        return (arguments != null && arguments.containsKey(KEY_CONTAINER_ID))
                ? arguments.getInt(KEY_CONTAINER_ID) : getId();
    }

    /**
     * 指定されたコンテナで、このFragmentを別のFragmentに置き換えます。戻る操作で元に戻ります。
     *
     * @param fragment 開くFragment
     * @param containerViewId コンテナのViewのID
     */
    public void replaceFragment(final Fragment fragment, final int containerViewId) {
        // The new fragment records its container so it can open the next fragment in the same
        // place.
        setContentContainer(fragment, containerViewId);
        // Adding to the back stack makes Back restore this fragment, and the back-stack change is
        // what BaseToolbarActivity listens to.
        getFragmentManager().beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * 画面のタイトルを設定します。
     *
     * @param stringResId タイトルの文字列リソースID
     */
    public void setTitleResId(final int stringResId) {
        setTitle(getString(stringResId));
    }

    /**
     * 画面のタイトルを設定します。
     *
     * @param title タイトル
     */
    public void setTitle(final String title) {
        getActivity().setTitle(title);
    }
}
