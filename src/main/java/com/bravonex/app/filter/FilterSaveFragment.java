/*
 * Shows one action button chosen by the entry_type argument and reports clicks to the host
 * activity through ShareStateSnapshot.onSendClick with that entry type.
 */
package com.bravonex.app.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;

public class FilterSaveFragment extends CommonBaseFragment implements View.OnClickListener {
    private ShareStateSnapshot listener;

    private int entryType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Bundle.getInt gives 0 when the key is absent, so a missing entry type behaves like type
        // 0; getArguments must be non-null.
        entryType = bundle.getInt("entry_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_apply_layout, container,
                false);
        TextView tvGotoFilterPost = (TextView) view.findViewById(R.id.apply_btn);
        TextView tvGotoCrop = (TextView) view.findViewById(R.id.confirmBtn);

        // Types 0 and 2 show only the apply button, and type 1 shows only the crop button with
        // crop-mode text; any other value wires no click listener and leaves both views as
        // inflated.
        switch (entryType){
            case 0:
            case 2:
                tvGotoFilterPost.setVisibility(View.VISIBLE);
                tvGotoFilterPost.setOnClickListener(this);
                tvGotoCrop.setVisibility(View.GONE);
                break;
            case 1:
                tvGotoFilterPost.setVisibility(View.GONE);
                tvGotoCrop.setOnClickListener(this);
                tvGotoCrop.setVisibility(View.VISIBLE);
                tvGotoCrop.setText(R.string.crop_mode);
                break;
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ShareStateSnapshot; any other activity makes
            // attaching fail with ClassCastException.
            listener = (ShareStateSnapshot) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnbtnSendClickListener");
        }
    }


    @Override
    public void onClick(View v) {
    	if (listener != null) {
            listener.onSendClick(entryType);
    	}
    }
}
