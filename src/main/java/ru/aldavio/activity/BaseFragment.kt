/*
 * Lets fragments intercept back presses (returning false means not handled) and ask a
 * FragmentStackActivity host to remove them.
 */
package ru.aldavio.activity

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    open fun onBackPressed(): Boolean {
        return false
    }

    fun finishFragment() {
        val activity = requireActivity()
        if (activity is FragmentStackActivity) {
            activity.finishLastFragment()
        }
    }
}
