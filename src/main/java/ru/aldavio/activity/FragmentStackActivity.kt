/*
 * Hosts a stack of fragments, each in its own FrameLayout under a single root view. Only the top
 * container is visible. presentFragment pushes a fragment, and both the back callback (through
 * onBackInvoked) and finishLastFragment pop one. fragmentContainers is the shared state, and its
 * order is the stack order. Container ids are saved in onSaveInstanceState and rebuilt in
 * onCreate, so FragmentManager can put restored fragments back into containers with the same ids.
 * Once only the bottom fragment is left, back falls through to the default behaviour, and
 * finishLastFragment finishes the activity.
 */
package ru.aldavio.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ru.aldavio.util.AndroidUtils

open class FragmentStackActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle key for the container ids, stored bottom to top.
         */
        const val FRAGMENT_IDS_KEY = "sim777:FragmentIds"
    }

    private lateinit var rootView: FrameLayout
    /**
     * Containers in push order; the last one is the top of the stack and normally the only visible
     * one.
     */
    private val fragmentContainers = ArrayList<FrameLayout>(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = FrameLayout(this)
        setContentView(rootView)

        // On restore, containers are recreated with the saved ids in the same order, which lets
        // the fragment manager reattach each restored fragment; every container except the last is
        // hidden.
        if (savedInstanceState != null) {
            val fragmentIds = savedInstanceState.getIntArray(FRAGMENT_IDS_KEY)
            if (fragmentIds != null && fragmentIds.isNotEmpty()) {
                val lastFragmentId = fragmentIds.last()
                fragmentIds.forEach { fragmentId ->
                    val frameLayout = FrameLayout(this).apply {
                        id = fragmentId
                        if (fragmentId != lastFragmentId) {
                            visibility = View.GONE
                        }
                    }
                    rootView.addView(frameLayout)
                    fragmentContainers.add(frameLayout)
                }

            }
        }

        onBackPressedDispatcher.addCallback(this) {
            // Not consumed: back does what it does by default, which closes the activity.
            if (!onBackInvoked()) {
                // Disabling this callback while re-dispatching makes the dispatcher skip it and
                // fall through to the next handler or the default action; re-enabling keeps later
                // presses coming here.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Generated view ids are saved so onCreate can rebuild identical containers.
        val fragmentIds = fragmentContainers.map { it.id }
        outState.putIntArray(FRAGMENT_IDS_KEY, fragmentIds.toIntArray())
    }

    /**
     * Returns true when the press is handled here. With containers [A, B], B's fragment gets
     * onBackPressed first; if it declines, B leaves the list, A's fragment is shown, B's fragment
     * is removed and A's container becomes visible. With only [A], false is returned and the
     * activity closes.
     */
    private fun onBackInvoked(): Boolean {
        if (fragmentContainers.isNotEmpty()) {


            // Only BaseFragment instances are popped; anything else swallows the back press
            val removingContainer = fragmentContainers.last()
            val removingFragment =
                supportFragmentManager.findFragmentById(removingContainer.id) as? BaseFragment
                    ?: return true
            if (removingFragment.onBackPressed()) {
                return true
            }

            // The bottom fragment is never popped by back; false lets the activity close instead.
            if (fragmentContainers.size <= 1) return false

            fragmentContainers.removeAt(fragmentContainers.size - 1)
            val last = fragmentContainers.last()
            val lastFragment =
                supportFragmentManager.findFragmentById(last.id) ?: return false
            supportFragmentManager.beginTransaction().show(lastFragment).commit()

            // Each transaction runs immediately, so the show is applied before the removal and
            // both finish before the container is made visible.
            supportFragmentManager.executePendingTransactions()
            supportFragmentManager.beginTransaction().remove(removingFragment).commit()
            supportFragmentManager.executePendingTransactions()
            last.visibility = View.VISIBLE

            AndroidUtils.hideKeyboard(rootView)

            return true

        }
        return false

    }

    /**
     * Pops the top container without asking onBackPressed. It needs at least one container, since
     * removeAt on an empty list throws. If the popped entry was the bottom one, its fragment is
     * removed and the activity finishes.
     */
    fun finishLastFragment() {
        val last = fragmentContainers.removeAt(fragmentContainers.size - 1)
        val lastFragment =
            supportFragmentManager.findFragmentById(last.id)

        if (fragmentContainers.isNotEmpty()) {
            val previousContainer = fragmentContainers.last()
            val previousFragment =
                supportFragmentManager.findFragmentById(previousContainer.id)


            if (lastFragment != null && previousFragment != null) {
                // Show and remove are committed together; the container's visibility change goes
                // through AndroidUtils.runOnUIThread.
                supportFragmentManager.beginTransaction().show(previousFragment)
                    .remove(lastFragment).commit()

                AndroidUtils.runOnUIThread { previousContainer.visibility = View.VISIBLE }
            }
        } else {
            if (lastFragment != null) {
                supportFragmentManager.beginTransaction().remove(lastFragment).commit()
                finish()
            }
        }
    }

    /**
     * Each push gets a freshly generated view id used as the container id and inside the tag, and
     * hides the previous top. executePendingTransactions attaches the fragment before this
     * returns.
     */
    fun presentFragment(fragment: Fragment) {
        val viewId = View.generateViewId()
        val fragmentContainer = FrameLayout(this).apply {
            id = viewId
        }
        rootView.addView(fragmentContainer)
        fragmentContainers.lastOrNull()?.visibility = View.GONE

        fragmentContainers.add(fragmentContainer)
        supportFragmentManager.run {
            beginTransaction()
                .add(viewId, fragment, "FragmentStack$viewId")
                .commit()
            executePendingTransactions()
        }
    }

}
