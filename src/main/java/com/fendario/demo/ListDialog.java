/*
 * Shows an adapter-backed list inside an AlertDialog, with an optional title, positive and
 * negative buttons, and a text view shown instead of the list when the adapter is empty. Callers
 * configure it through chained setters before showing it, and the values are read as the fragment
 * builds and starts its dialog. onCreateDialog builds the AlertDialog, onCreateView inflates the
 * list layout but keeps it, onActivityCreated places it into the dialog, and onStart applies the
 * touch-outside rule, the empty state, the list height and the click listeners. Unless
 * setAdjust(true) is used, the list is sized to 40% of the display height.
 */
package com.fendario.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 列表弹框
 *
 * @param <T> list item data type
 */
public class ListDialog<T> extends DialogFragment {

    private static String TAG = ListDialog.class.getSimpleName();

    /**
     * -1 marks a string resource as unset; the matching title, button text or empty-list text is
     * applied only when the id differs from -1.
     */
    private int titleID = -1;
    private int positiveButtonTextID = -1;
    private int negativeButtonTextID = -1;
    private int nothingID = -1;

    private boolean isCanceled = false;
    /**
     * When false, the list height is forced to 40% of the display; true leaves the height given by
     * the layout.
     */
    private boolean isAdjust = false;

    /**
     * Inflated in onCreateView and handed to the dialog in onActivityCreated.
     */
    private View content;
    private ListView btListView;
    private TextView nothing;
    private OnClickListener onClickListener;
    private View.OnClickListener clickListener;
    private DialogInterface.OnDismissListener dismissListener;
    private ArrayAdapter<T> adapter;


    /**
     * Receives the dialog, the clicked row position and the adapter, so the caller can read
     * adapter.getItem(which) itself.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialogInterface, int which, Adapter adapter);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public ListDialog<T> setCanceledOnTouchOutside(boolean isCanceled) {
        this.isCanceled = isCanceled;

        return this;
    }

    /**
     * Rebinds the list at once if the view already exists; otherwise onCreateView binds it. Call
     * checkShowList afterwards to refresh the empty-state view.
     */
    public ListDialog<T> setAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        if (null != btListView) {
            btListView.setAdapter(adapter);
        }

        return this;
    }

    public ListDialog<T> setItemClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;

        return this;
    }

    /**
     * Installed on the positive button in onStart, replacing the button's own handling, so tapping
     * it no longer dismisses the dialog by itself and the listener must dismiss it if needed.
     */
    public ListDialog<T> setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;

        return this;
    }

    public ListDialog<T> setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;

        return this;
    }

    public ListDialog<T> setTitle(@StringRes int id) {
        this.titleID = id;

        return this;
    }

    public ListDialog<T> setPositiveButtonText(@StringRes int id) {
        this.positiveButtonTextID = id;

        return this;
    }

    public ListDialog<T> setNegativeButtonText(@StringRes int id) {
        this.negativeButtonTextID = id;

        return this;
    }

    public ListDialog<T> setNothingText(@StringRes int id) {
        this.nothingID = id;

        return this;
    }

    public ListDialog<T> setAdjust(boolean isAdjust) {
        this.isAdjust = isAdjust;

        return this;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        if (-1 != titleID) {
            builder.setTitle(titleID);
        }

        if (-1 != positiveButtonTextID) {
            // With a null listener the button keeps AlertDialog's default behaviour of dismissing
            // the dialog when tapped.
            builder.setPositiveButton(positiveButtonTextID, null);
        }

        if (-1 != negativeButtonTextID) {
            builder.setNegativeButton(negativeButtonTextID, null);
        }

        return builder.create();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        content = layoutInflater.inflate(R.layout.layout_dialog_list, viewGroup, false);
        // checkShowList, setListHeight and onStart use these views, so those calls need
        // onCreateView to have run first.
        btListView = content.findViewById(R.id.lv_device);
        nothing = content.findViewById(R.id.tv_nothing);
        if (-1 != nothingID) {
            nothing.setText(nothingID);
        }
        btListView.setAdapter(adapter);

        // the content view is attached to the AlertDialog in onActivityCreated
        return null;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The AlertDialog from onCreateDialog is only shown in onStart, which comes after this, so
        // setView still takes effect here.
        AlertDialog dlg = (AlertDialog) getDialog();
        if (null != dlg && null != content) {
            dlg.setView(content);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismissal handling, so the caller is notified once the
        // fragment has processed the close.
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the height so a rotation uses the new screen size; for example, 1920 px tall
        // gives 768, and 1080 px gives 432.
        setListHeight();
    }


    /**
     * A null adapter or one with zero items shows the empty text instead of the list; both views
     * are dereferenced, so this needs the view to exist.
     */
    public void checkShowList() {
        if (adapter != null && adapter.getCount() != 0) {
            btListView.setVisibility(View.VISIBLE);
            nothing.setVisibility(View.GONE);
        } else {
            btListView.setVisibility(View.GONE);
            nothing.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dlg = (AlertDialog) getDialog();
        if (null != dlg) {
            // Read at every start, so a change made through the setter before the dialog is shown
            // again takes effect.
            dlg.setCanceledOnTouchOutside(isCanceled);

            checkShowList();
            setListHeight();

            // The positive button exists only after super.onStart() has shown the dialog, so this
            // lookup must follow that call.
            Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            if (null != clickListener) {
                btn.setOnClickListener(clickListener);
            }

            btListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (null != onClickListener) {
                        // getDialog() is read at click time rather than captured, so the listener
                        // gets the dialog currently attached to the fragment.
                        onClickListener.onClick(getDialog(), position, adapter);
                    }
                }
            });
        }
    }


    private void setListHeight() {
        if (!isAdjust) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Rect rect = new Rect();
            display.getRectSize(rect);

            // For a display area 1920 px tall, height becomes (int)(1920 * 0.4) = 768.
            int height = (int)(rect.height() * 0.4);
            // Replaces the list's layout params outright, so margins set in the layout are
            // dropped.
            btListView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height));
        }
    }
}
