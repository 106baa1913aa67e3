/*
 * Runs a three-page introduction in a ViewPager2. The pages list feeds the adapter, the dot
 * indicators and the last-page test, so adding a Triple adds a page and a dot and moves the finish
 * step. A page-change callback keeps the dots and the next button's label in step with the shown
 * page. The next button on the last page and the skip link both lead to finishOnboarding.
 */
package com.fenvania.nikesh

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Three introduction pages shown on first run. Finishing or skipping them is remembered, so the
 * splash goes straight to login afterwards.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Each Triple holds an image, a title and a description, in that order, and list order is page
     * order.
     */
    private val pages = listOf(
        Triple(R.drawable.onboarding_track, R.string.onboarding_title_1, R.string.onboarding_desc_1),
        Triple(R.drawable.onboarding_reports, R.string.onboarding_title_2, R.string.onboarding_desc_2),
        Triple(R.drawable.onboarding_security, R.string.onboarding_title_3, R.string.onboarding_desc_3)
    )

    private lateinit var viewPager: ViewPager2
    private lateinit var llIndicators: LinearLayout
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        if (DataManager.isDarkMode(this)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        viewPager = findViewById(R.id.viewPager)
        llIndicators = findViewById(R.id.ll_indicators)
        btnNext = findViewById(R.id.btn_next)

        viewPager.adapter = OnboardingAdapter()
        // One dot per page; setPadding takes pixels, so the 8 is not scaled to screen density.
        repeat(pages.size) { llIndicators.addView(ImageView(this).apply { setPadding(8, 0, 8, 0) }) }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicators(position)
            }
        })
        // Draws page 0's dots and label right away instead of waiting for a page-change report.
        updateIndicators(0)

        btnNext.setOnClickListener {
            // With three pages, positions 0 and 1 move one page on and position 2 finishes.
            if (viewPager.currentItem < pages.size - 1) viewPager.currentItem += 1 else finishOnboarding()
        }
        findViewById<TextView>(R.id.tv_skip).setOnClickListener { finishOnboarding() }
    }

    /**
     * Marks only the dot whose index equals position as active; with position 1, dots 0 and 2 get
     * the inactive image.
     */
    private fun updateIndicators(position: Int) {
        for (i in 0 until llIndicators.childCount) {
            (llIndicators.getChildAt(i) as ImageView).setImageResource(
                if (i == position) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }
        // The last page's button ends the introduction instead of turning the page.
        btnNext.text = getString(if (position == pages.size - 1) R.string.get_started else R.string.next)
    }

    private fun finishOnboarding() {
        // Saved before leaving, so a later start skips these pages even if the app is closed on
        // the login screen.
        DataManager.setOnboardingCompleted(this, true)
        startActivity(Intent(this, LoginActivity::class.java))
        // finish drops this screen, so Back from login does not come back here.
        finish()
    }

    /**
     * Inner so it can read pages from the activity; the item count and each binding both come from
     * that list.
     */
    private inner class OnboardingAdapter : RecyclerView.Adapter<OnboardingAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById(R.id.iv_onboarding)
            val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (image, title, desc) = pages[position]
            holder.ivImage.setImageResource(image)
            holder.tvTitle.setText(title)
            holder.tvDesc.setText(desc)
        }

        override fun getItemCount() = pages.size
    }
}
