package ru.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.v;

import ru.zenrenix.taxophone.R;

public class FragmentNavigationActivity extends KeyboardActivity {
    /**
     * Only the back-stack branch catches IllegalStateException from its first call and falls back
     * to the alternative. The other branch lets the exception propagate.
     */
    protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        v transaction = getSupportFragmentManager().i();

        transaction.s(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.q(containerId, fragment);

        if (addToBackStack) {
            transaction.g(null);
            try {
                transaction.i();
            } catch (IllegalStateException e) {
                transaction.j();
            }
            getSupportFragmentManager().U();
        } else {
            transaction.k();
        }
    }
}
