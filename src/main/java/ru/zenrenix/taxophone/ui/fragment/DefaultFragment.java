/*
 * Empty end of the fragment chain, behaving as a plain AndroidX Fragment.
 */
package ru.zenrenix.taxophone.ui.fragment;

public class DefaultFragment extends CommonFragment {
}
