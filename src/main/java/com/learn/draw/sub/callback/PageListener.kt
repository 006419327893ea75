/*
 * Paging callbacks for scrolled and selected positions, plus parameterless start and stop calls.
 */
package com.learn.draw.sub.callback

interface PageListener {

    fun onPageScrolled(position: Int)

    fun onPageSelected(position: Int)

    fun onStart()

    fun onStop()
}
