package com.learn.draw.sub.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Base Fragment
 *
 * <p>Abstract base class for fragments. Keeps the inflater passed to
 * onCreateView and delegates view creation to [createView].</p>
 */
abstract class BaseFragment : Fragment() {

    /**
     * Inflater received in onCreateView
     */
    protected var inflater: LayoutInflater? = null
        /**
         * Only this class assigns it. It stays null until onCreateView runs, so subclasses must
         * not read it earlier.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Stores the inflater and delegates to createView
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This must come before createView so subclasses can inflate their layout through
        // [inflater].
        this.inflater = inflater
        // The container and savedInstanceState are not forwarded, so createView cannot inflate
        // against the parent.
        return createView()
    }

    /**
     * Creates and returns the root view.
     *
     * @return Root view for the fragment
     */
    abstract fun createView(): View?

    /**
     * Runs initData, then initViews with the created view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Data is initialized first, so initViews can bind values that initData prepared.
        initData()
        // Receives the non-null view that createView returned, even though initViews accepts null.
        initViews(view)
    }

    /**
     * Initializes view components
     *
     * @param view The created root view
     */
    open fun initViews(view: View?) {
    }

    /**
     * Initializes fragment data
     */
    open fun initData() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
