/*
 * Adds no members to the AndroidX Fragment; both other fragment classes inherit from it.
 */
package ru.zenrenix.taxophone.ui.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
