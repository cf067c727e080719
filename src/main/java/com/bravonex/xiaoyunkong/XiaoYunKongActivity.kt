/*
 * Hosts a two-tab screen: a ViewPager whose adapter supplies XiaoYunKongFragment at position 0 and
 * XiaoMaiDianFragment at position 1, and a TabLayout whose tabs are added in that same order. A
 * tab-selected listener moves the pager and a page-change listener moves the selected tab, so each
 * control follows the other.
 */
package com.bravonex.xiaoyunkong

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.bravonex.baselib.R

class XiaoYunKongActivity :AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiaoyunkong)
        findViewById<TabLayout>(R.id.tabs).addTab(findViewById<TabLayout>(R.id.tabs).newTab().setText("小雲控"))
        findViewById<TabLayout>(R.id.tabs).addTab(findViewById<TabLayout>(R.id.tabs).newTab().setText("小埋點"))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager)))

        // The else branch cannot be reached while getCount returns 2; tab order must stay aligned
        // with these position indices.
        val adapter = object : FragmentStatePagerAdapter(this .supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    0 -> XiaoYunKongFragment()
                    1 -> XiaoMaiDianFragment()
                    else -> {
                        XiaoMaiDianFragment()
                    }
                }
            }

            override fun getCount(): Int {
                return 2
            }
        }

        findViewById<ViewPager>(R.id.view_pager).adapter = adapter

        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object: TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                System.out.println(position)
            }
        })
    }

    /**
     * The super call lets FragmentActivity route results of requests started by fragments, such as
     * the overlay-permission request from XiaoMaiDianFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        System.out.println(requestCode)
    }
}
