/*
 * Empty subclass of BaseFragment, so it behaves as a plain Fragment.
 */
package ru.zenrenix.taxophone.ui.fragment;

public class CommonFragment extends BaseFragment {
}
