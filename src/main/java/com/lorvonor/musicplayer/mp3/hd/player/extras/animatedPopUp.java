package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

/**
 * A drop-down list of items shown at an anchor view (a row's menu button). Tapping an item
 * dismisses the list and calls the listener with the item's index in the array given to the
 * constructor. Without an anchor on screen the same list is shown as a dialog.
 */
public class animatedPopUp {

    private final Context context;
    private final View anchor;
    private final String[] items;
    private OnPopupClickListener listener;

    public animatedPopUp(Context context, View anchor, String[] items) {
        this.context = context;
        this.anchor = anchor;
        this.items = items == null ? new String[0] : items;
    }

    public void setOnPopupClickListener(OnPopupClickListener listener) {
        this.listener = listener;
    }

    public void showPopUp() {
        if (anchor == null || anchor.getWindowToken() == null) {
            showAsDialog();
            return;
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setContentWidth(measureContentWidth(adapter));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    listener.onPopUpClicked(view, position);
                }
            }
        });
        popup.show();
    }

    private void showAsDialog() {
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPopUpClicked(anchor, which);
                }
            }
        }).show();
    }

    /**
     * Width of the widest item, so the list is not squeezed to the width of a small anchor.
     */
    private int measureContentWidth(ArrayAdapter<String> adapter) {
        int maxWidth = 0;
        View itemView = null;
        ViewGroup parent = new FrameLayout(context);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(spec, spec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (screenWidth > 0) {
            maxWidth = Math.min(maxWidth, screenWidth);
        }
        return maxWidth > 0 ? maxWidth : ListPopupWindow.WRAP_CONTENT;
    }

    public interface OnPopupClickListener {
        void onPopUpClicked(View view, int index);
    }
}
