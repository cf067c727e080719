package com.bravonex.app.release;

import androidx.fragment.app.Fragment;

/**
 * The editor's main bottom panel, which a closing edit panel (FragmentEditVideoGrid) puts back in
 * R.id.fragment_bottom. Its buttons are the editor's tool row (editor_main.xml's editor_tools),
 * always on screen, so the panel holds no view of its own: replacing the edit panel with it is
 * what brings the editor back to its main page.
 */
public class FragmentBottomMain extends Fragment {
}
