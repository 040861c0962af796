package listener;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** Called by MainActivity when it resumes: gives the bound fragment its options menu back. */
public class ResumeListener {
    private final MainActivity activity;
    private final Fragment fragment;

    public ResumeListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void onResume() {
        if (fragment.isAdded()) {
            fragment.setMenuVisibility(true);
            activity.invalidateOptionsMenu();
        }
    }
}
