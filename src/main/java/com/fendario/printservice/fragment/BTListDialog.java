/*
 * Bluetooth device picker: an AlertDialog with Search and Cancel buttons whose body is a list, or
 * a placeholder text when the list is empty. The caller supplies the adapter and listeners through
 * the setters, and the listeners only take effect if they are set before onStart attaches them.
 * onCreateView inflates the body but returns null, and onActivityCreated hands it to the
 * AlertDialog. onStart and configuration changes size the list to 40% of the screen height.
 */
package com.fendario.printservice.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.printservice.R;

public class BTListDialog extends DialogFragment {
    private static String TAG = BTListDialog.class.getSimpleName();
    private View content;
    private ListView btListView;
    private TextView nothing;

    private ArrayAdapter<String> btAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener clickListener;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Can be called before or after the view exists: the list gets the adapter now if it is built,
     * otherwise onCreateView applies the stored one.
     */
    public void setAdapter(ArrayAdapter<String> adapter) {
        this.btAdapter = adapter;
        if (btListView != null) {
            btListView.setAdapter(adapter);
        }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setTitle(R.string.select_bluetooth_device)
                .setPositiveButton(R.string.search, null)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        content = inflater.inflate(R.layout.bt_list, container, false);

        btListView = content.findViewById(R.id.lv_device);
        nothing = content.findViewById(R.id.tv_nothing);
        btListView.setAdapter(btAdapter);
        // Returning null keeps DialogFragment from setting this as the content view.
        // onActivityCreated passes it to the AlertDialog with setView instead, so the title and
        // buttons stay.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null && content != null) {
            dlg.setView(content);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setListHeight();
    }

    /**
     * Needs the views from onCreateView. A null adapter counts as empty, so the list hides and the
     * placeholder shows. Call again after the adapter's contents change to refresh the view.
     */
    public void checkShowList() {
        if (btAdapter == null || btAdapter.getCount() == 0) {
            btListView.setVisibility(View.GONE);
            nothing.setVisibility(View.VISIBLE);
        } else {
            btListView.setVisibility(View.VISIBLE);
            nothing.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            dlg.setCanceledOnTouchOutside(false);
            checkShowList();
            setListHeight();
            Button posButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (clickListener != null) {
                // Replacing the button's listener after the dialog is shown means a Search tap no
                // longer dismisses the dialog; only the supplied listener runs.
                posButton.setOnClickListener(clickListener);
            }
            if (itemClickListener != null) {
                btListView.setOnItemClickListener(itemClickListener);
            }
        }
    }

    private void setListHeight() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();
        display.getRectSize(rect);
        // 40% of the full display height, so a 1920 px display gives 768 px. It is recomputed on
        // rotation because the height changes.
        int height = (int) (rect.height() * 0.4);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , height);
        btListView.setLayoutParams(lp);
    }
}
