/*
 * Supplies the tutorial pages to a ViewPager, one page per TutorialPagerEnum entry in declaration
 * order. Only the third page has behaviour: its enter button runs the itemClick callback supplied
 * by the activity.
 */
package com.telvavo.catalapp

import android.support.annotation.LayoutRes
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class TutorialAdapter(internal val context: BaseActivity,
                      internal val itemClick: () -> Unit): PagerAdapter() {

    enum class TutorialPagerEnum(@LayoutRes val layoutResId: Int) {
        PAGE_1(R.layout.tutorial_page_1),
        PAGE_2(R.layout.tutorial_page_2),
        PAGE_3(R.layout.tutorial_page_3)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // The position indexes the enum directly, so this lookup and getCount stay in step. Adding
        // a page means adding an enum entry.
        val view = inflater.inflate(TutorialPagerEnum.values()[position].layoutResId, container, false)
        when(position) {
            0 -> {
            }
            1 -> {
            }
            2 -> {
                view.findViewById<Button>(R.id.enterButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Navigate to map
                        context.showWaiting()
                        // Disabling the button stops a second tap from running itemClick again
                        // while the waiting indicator is shown.
                        view.findViewById<Button>(R.id.enterButton).isEnabled = false
                        itemClick()
                    }
                })
            }
        }

        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return TutorialPagerEnum.values().size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // instantiateItem returns the page view itself as the key, so that view can be removed
        // directly.
        when (`object`) {
            is View -> container.removeView(`object`)
        }
    }

    /**
     * Identity comparison works because the key object is the inflated page view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
