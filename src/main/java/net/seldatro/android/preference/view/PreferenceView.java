/*
 * Base row view for a settings screen: it inflates a row layout into itself, fills the title and
 * summary views from XML attributes and forwards taps to a single click listener. Construction
 * runs a fixed hook order in init (createState, getDefaultLayout, loadAttributes,
 * onCreateChildViews), all during the superclass constructor call. Subclasses keep per-row data in
 * a ViewState held in state. They can persist it across recreation by returning a SavedViewState
 * from createSavedState, which wraps the LinearLayout state. Instance state is dispatched only for
 * the row itself and never for its children.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.seldatro.android.preference.R;

/**
 * 設定画面の1行を表すViewの基底クラスです。<br/>
 * タイトル・要約・値を表示し、SharedPreferences の値を{@link #updateViews(SharedPreferences)}で反映します。
 * 行がクリックされると{@link OnPreferenceClickListener}に通知します。
 */
public abstract class PreferenceView extends LinearLayout {

    /**
     * 行がクリックされた時のリスナーです。
     */
    public interface OnPreferenceClickListener {
        void onPreferenceClick(PreferenceView view);
    }

    /**
     * 行がクリックされた時に値を編集するエディタです。
     */
    public interface Editor {
        void edit(PreferenceView view);
    }

    /** Viewの状態 */
    protected ViewState state;

    /** タイトル */
    protected TextView titleView;

    /** 要約 */
    protected TextView summaryView;

    /**
     * Read in loadAttributes before the child views are looked up, then copied to titleView in
     * onCreateChildViews.
     */
    private String title;

    /**
     * Kept even when summaryView is absent, so onCreateChildViews can replay it once the views are
     * found.
     */
    private CharSequence summary;

    /**
     * Only one listener is held, and either setOnPreferenceClickListener overload replaces the
     * previous one.
     */
    private OnPreferenceClickListener clickListener;

    public PreferenceView(final Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public PreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public PreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public PreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs from every constructor, so the overridable hooks it calls see a subclass whose own
     * constructor body and field initializers have not run yet.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        setOrientation(VERTICAL);
        // Created before inflation and attribute loading, so the later hooks can already use
        // state.
        state = createState();
        // Inflated with attachToRoot true, so the layout's children become children of this row
        // and findViewById can reach them.
        LayoutInflater.from(context).inflate(getDefaultLayout(), this, true);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PreferenceView, defStyle, defStyleRes);
        // The TypedArray is recycled in finally even if a subclass's loadAttributes throws, so no
        // hook may keep it beyond that call.
        try {
            loadAttributes(typedArray);
        } finally {
            typedArray.recycle();
        }
        // Must follow loadAttributes, because it displays the title and summary that call stored.
        onCreateChildViews();

        final TypedValue background = new TypedValue();
        // Uses the theme's selectable background for touch feedback; if the theme does not resolve
        // the attribute, the background is left unchanged.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPreferenceClick();
            }
        });
    }

    /**
     * 行のレイアウトのリソースIDを返します。
     */
    protected int getDefaultLayout() {
        return R.layout.preference;
    }

    /**
     * XMLの属性を読み込みます。
     */
    protected void loadAttributes(final TypedArray typedArray) {
        title = typedArray.getString(R.styleable.PreferenceView_android_title);
        summary = typedArray.getText(R.styleable.PreferenceView_android_summary);
    }

    /**
     * 子Viewを取得して、タイトルと要約を表示します。
     */
    protected void onCreateChildViews() {
        // Either view may be missing from a subclass layout, so each later use is null-checked.
        titleView = (TextView) findViewById(android.R.id.title);
        summaryView = (TextView) findViewById(android.R.id.summary);
        if (titleView != null) {
            titleView.setText(title);
        }
        setSummary(summary);
    }

    /**
     * Viewの状態を生成します。
     */
    protected ViewState createState() {
        return new ViewState();
    }

    /**
     * 設定値が変更された時に呼ばれます。
     *
     * @return このViewに関係するキーの場合true
     */
    public abstract boolean onPreferenceChange(SharedPreferences preferences, String key);

    /**
     * 設定値を表示に反映します。
     */
    public abstract void updateViews(SharedPreferences preferences);

    public String getTitle() {
        return title;
    }

    /**
     * 要約を設定します。null の場合は要約を表示しません。
     */
    public void setSummary(final CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
            // GONE rather than INVISIBLE, so a row without a summary takes no space for it.
            summaryView.setVisibility(summary == null ? GONE : VISIBLE);
        }
    }

    /**
     * 要約の前に表示するアイコンを設定します。
     */
    public void setSummaryIcon(final Drawable icon) {
        if (summaryView != null) {
            // The icon goes to the left of the summary at its intrinsic size, and passing null
            // removes it; nothing happens if the layout has no summary view.
            summaryView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * クリックされた時に{@link Editor#edit(PreferenceView)}を呼ぶよう設定します。
     */
    public void setOnPreferenceClickListener(final Editor editor) {
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(final PreferenceView view) {
                editor.edit(view);
            }
        });
    }

    /**
     * 行がクリックされた時の処理です。
     */
    protected void onPreferenceClick() {
        // Subclasses that override this should call super to keep the listener notified.
        if (clickListener != null) {
            clickListener.onPreferenceClick(this);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            setEnabled(getChildAt(i), enabled);
        }
    }

    /**
     * Recurses only into LinearLayout children; other kinds of ViewGroup get their own flag set,
     * but their children are left as they are.
     */
    private static void setEnabled(final View view, final boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof LinearLayout) {
            final LinearLayout group = (LinearLayout) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * 保存する状態を生成します。null の場合は状態を保存しません。
     */
    protected SavedViewState createSavedState(final Parcelable superState) {
        return null;
    }

    /**
     * 保存された状態を復元します。
     */
    protected void restoreState(final SavedViewState savedState) {
        // Copies into the existing state object rather than replacing it, so the type made by
        // createState is kept and copyFrom decides which fields match.
        state.copyFrom(savedState.viewState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedViewState savedState = createSavedState(superState);
        // When the subclass saves nothing, the plain superclass state is returned, and
        // onRestoreInstanceState later takes its else branch.
        return (savedState != null) ? savedState : superState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcelable) {
        if (parcelable instanceof SavedViewState) {
            // The superclass gets back exactly the state it produced, and only then is the row's
            // ViewState copied in.
            super.onRestoreInstanceState(((SavedViewState) parcelable).getSuperState());
            restoreState((SavedViewState) parcelable);
        } else {
            super.onRestoreInstanceState(parcelable);
        }
    }

    /**
     * 子Viewは同じIDを持つため、状態は行単位でのみ保存する。
     */
    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        // The container is keyed by view ID, so rows whose children share IDs such as
        // android.R.id.title would overwrite each other's child entries; only this row's own entry
        // is written.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Viewの状態です。
     */
    public static class ViewState {
        /**
         * readFrom must read exactly what writeTo wrote, in the same order, because both share one
         * Parcel with the superclass state.
         */
        protected void readFrom(final Parcel source) {
        }

        protected void copyFrom(final ViewState otherState) {
        }

        protected void writeTo(final Parcel dest) {
        }
    }

    /**
     * 保存されたViewの状態です。
     */
    public static abstract class SavedViewState extends BaseSavedState {
        /**
         * Either created by newViewState and filled from a parcel, or the live state object handed
         * in by the row.
         */
        final ViewState viewState;

        protected SavedViewState(final Parcel source) {
            super(source);
            // newViewState is called from this constructor, so a subclass implementation runs
            // before that subclass's own fields are initialized.
            viewState = newViewState();
            viewState.readFrom(source);
        }

        protected SavedViewState(final Parcelable superState, final ViewState viewState) {
            super(superState);
            this.viewState = viewState;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            // Writes the superclass state before the view state, matching the order in which the
            // Parcel constructor reads them.
            viewState.writeTo(dest);
        }

        protected abstract ViewState newViewState();
    }

    /**
     * Viewの状態です。{@link BasePreferenceView}の派生クラスが使用します。
     */
    public static class State extends ViewState {
        @Override
        protected void copyFrom(final ViewState otherState) {
            // Other ViewState types are ignored, so a State subclass only overrides the typed
            // overload below to copy its fields.
            if (otherState instanceof State) {
                copyFrom((State) otherState);
            }
        }

        protected void copyFrom(final State otherState) {
        }
    }

    /**
     * 保存されたViewの状態です。{@link BasePreferenceView}の派生クラスが使用します。
     */
    public static abstract class SavedState extends SavedViewState {
        protected SavedState(final Parcel source) {
            super(source);
        }

        protected SavedState(final Parcelable superState, final State state) {
            super(superState, state);
        }

        protected abstract State newState();

        @Override
        protected ViewState newViewState() {
            return newState();
        }
    }
}
