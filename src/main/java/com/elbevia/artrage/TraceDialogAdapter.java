/*
 * Builds the rows of a list dialog of trace options from an array of labels. It marks each
 * position by whether it appears in the checked, disabled or hidden index lists. The constructor
 * stores these lists and getView reads them on every call, so a change to them shows once the rows
 * are rebuilt.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbevia.artrage.playstore.R;

import java.util.ArrayList;
import java.util.List;

class TraceDialogAdapter extends ArrayAdapter<CharSequence> {

    List<Integer> disabledRows = new ArrayList<>();
    List<Integer> checkedRows = new ArrayList<>();
    List<Integer> hiddenRows = new ArrayList<>();
    Context context;
    /**
     * The default of 10 is replaced in the constructor by the normal_padding dimension.
     */
    int padding = 10;

    public TraceDialogAdapter(
            Context context,
            int textViewResourceId,
            CharSequence[] objects,
            List<Integer> disabledRows,
            List<Integer> checkedRows,
            List<Integer> hiddenRows) {
        super(context, R.layout.trace_dialog_row, objects);
        this.context = context;
        if (this.disabledRows != null) {
            this.disabledRows = disabledRows;
        }
        if (this.checkedRows != null) {
            this.checkedRows = checkedRows;
        }
        if (this.hiddenRows != null) {
            this.hiddenRows = hiddenRows;
        }
        // getDimension gives pixels as a float, truncated here, e.g. 12.75 becomes 12.
        padding = (int) context.getResources().getDimension(R.dimen.normal_padding);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused; only a missing one is inflated.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.trace_dialog_row, parent, false);
        }

        if (row != null) {
            // Only the left side is padded; top, right and bottom are set to zero.
            row.setPadding(padding, 0, 0, 0);
            ((TextView) row.findViewById(R.id.text_trace)).setText(getItem(position));

            // Each state is set in both branches because a recycled row keeps whatever its last
            // position gave it.
            if (checkedRows != null && checkedRows.contains(position)) {
                row.findViewById(R.id.check_trace).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.check_trace).setVisibility(View.GONE);
            }

            if (disabledRows != null && disabledRows.contains(position)) {
                // A disabled row is greyed but made clickable and focusable, so the row itself
                // takes the touch instead of the list.
                row.setEnabled(false);
                row.setClickable(true);
                row.setFocusable(true);
                ((TextView) row.findViewById(R.id.text_trace)).setTextColor(Color.GRAY);
            } else {
                row.setEnabled(true);
                row.setClickable(false);
                row.setFocusable(false);
                ((TextView) row.findViewById(R.id.text_trace)).setTextColor(Color.BLACK);
            }
            if (hiddenRows != null && hiddenRows.contains(position)) {
                // Hidden rows become GONE but keep their position, so indices in all three lists
                // still match the label array.
                row.setVisibility(View.GONE);
            } else {
                row.setVisibility(View.VISIBLE);
            }

            return row;
        }

        return new View(context);
    }
}
