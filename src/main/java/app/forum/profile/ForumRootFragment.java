/*
 * Hosts the forum browse screen for one module by placing a ForumBrowseFragment in this fragment's
 * own frame through the child fragment manager. The module id read from the ModuleId argument in
 * onCreateView is passed to the child under the same key. onResume registers a new ResumeListener
 * built from this fragment with MainActivity.
 */
package app.forum.profile;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import listener.ResumeListener;
import util.ErrorLogger;

public class ForumRootFragment extends Fragment {
    //region Fields

    public ApplicationContext appContext;
    /**
     * Set in onCreateView, before the child setup that onActivityCreated posts reads it.
     */
    public long moduleId;
    //endregion

    //region Override
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            Handler handler = new Handler();
            // Posting with zero delay runs the child transaction on a later pass of this thread's
            // message loop, after the current lifecycle call returns. The isAdded check covers the
            // fragment being removed before then.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // has been detached from its parent container
                    if (!isAdded()) {
                        return;
                    }

                    // add browse fragment
                    FragmentManager fm = getChildFragmentManager();
                    // Looking up the tag first avoids adding a second browse fragment when the
                    // child manager already holds one, for example after a restore.
                    Fragment browseFragment = fm.findFragmentByTag("ForumBrowseFragment");
                    if (browseFragment == null) {
                        // load new instance
                        browseFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        browseFragment.setArguments(args);
                        // Retained so the child instance, and its state, survive configuration
                        // changes.
                        browseFragment.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }

            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.moduleId = this.getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.forum_browse_root, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);

            // Resetting listeners
            final MainActivity activity = (MainActivity) getActivity();
            activity.setResumeListener(new ResumeListener(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //endregion
}
