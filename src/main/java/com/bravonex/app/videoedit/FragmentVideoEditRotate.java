/*
 * Shows a panel of rotate, mirror and flip buttons plus a confirm button, and passes each tap to
 * the hosting context when that context implements RotateListener. The fragment keeps no rotation
 * state of its own. onAttach captures the listener, onCreateView wires the buttons, and any tap is
 * silently dropped if the host does not implement the interface.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.app.R;

public class FragmentVideoEditRotate extends FragmentVideoEditBase implements View.OnClickListener {

    /**
     * Set only in onAttach, and only when the attaching context implements RotateListener;
     * otherwise it stays null and every button handler skips its call.
     */
    private RotateListener listener;

    public static FragmentVideoEditRotate newInstance() {
        return new FragmentVideoEditRotate();
    }

    /**
     * The host implements this. Each method matches one button, and onConfirmed belongs to the
     * check button.
     */
    public interface RotateListener{
        void onConfirmed();

        void rotate();

        void mirror();

        void flip();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RotateListener) {
            listener = (RotateListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_rotate_fragment, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.rotate_text);

        // INVISIBLE hides the cancel button but, unlike GONE, keeps its space in the layout.
        rootView.findViewById(com.bravonex.cloudlib.R.id.btn_cancel).setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onConfirmed();
            }
        });

        rootView.findViewById(R.id.rotate).setOnClickListener(this);
        rootView.findViewById(R.id.mirror).setOnClickListener(this);
        rootView.findViewById(R.id.flip).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Views other than the three wired in onCreateView fall through the switch without effect.
        switch (v.getId()) {
            case R.id.rotate:
                if(listener != null) listener.rotate();
                break;
            case R.id.mirror:
                if(listener != null) listener.mirror();
                break;
            case R.id.flip:
                if(listener != null) listener.flip();
                break;
        }
    }
}
