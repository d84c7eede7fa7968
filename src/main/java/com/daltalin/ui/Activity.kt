package com.daltalin.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomappbar.BottomAppBar
import unnamed.ActionScanner
import com.qamar.terminal.R

/**
 * When inheriting from [Activity] the [AppCompatActivity] uses the wrapper layout around
 * additional modern material design layout items like the toolbar or bottombar.
 *
 */
abstract class Activity : AppCompatActivity() {
    protected lateinit var optionsMenu: Menu
    private lateinit var contentLayout: ViewGroup
    private lateinit var bottombar: BottomAppBar
    // The layout that setBottomBar put in the bar; the bar's own menu view stays in it.
    private var customBottomBar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that the views it creates use it.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // Calls the superclass directly, because the override below inflates into layout_content,
        // which does not exist yet.
        super.setContentView(R.layout.layout_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Get the layout and bottombar for later and auto fill the bottom if actions are available
        contentLayout = findViewById(R.id.layout_content)
        bottombar = findViewById(R.id.bottombar)
        ActionScanner.addActionsToMenu(this, this, bottombar.getMenu(), -2)
        // The bottom bar is only made visible when the scan added at least one item.
        if (bottombar.getMenu().size() > 0) {
            bottombar.setVisibility(View.VISIBLE)
        }
    }

    // We get called by the super classes internal platform calls
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Scan the application Activity for all custom application annotations
        // (top level actions + settings).
        optionsMenu = menu
        ActionScanner.addActionsToMenu(this, this, menu)
        return true
    }

    final override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    // Inflate custom fragments when calling the normal setContentView() function
    override fun setContentView(layoutResID: Int) {
        val inflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing contentLayout as root attaches the inflated views to it. Calling this before
        // onCreate fails, because contentLayout is not set yet.
        inflater.inflate(layoutResID, contentLayout)
    }

    /**
     * Allows the [Activity] to switch between contextual action/selection bars in the
     * bottom app toolbar. Passing null to the method resets the bar to it's default
     * content, filled with the default bottom bar actions.
     *
     * @param bottomBarLayout The target layout to replace the bottombar with. Pass null to reset it.
     */
    fun setBottomBar(bottomBarLayout: View?) {
        if (bottomBarLayout == null) {
            bottombar.getMenu().clear()
            bottombar.removeView(customBottomBar)
            ActionScanner.addActionsToMenu(this, this, bottombar.getMenu(), -2)
            // After a reset, the bar is hidden again when no default actions exist.
            bottombar.setVisibility(if (bottombar.getMenu().size() > 0) View.VISIBLE else View.GONE)
        } else {
            // Delete the items and the last layout and replace them by the new layout
            bottombar.removeView(customBottomBar)
            bottombar.getMenu().clear()
            val scrollbarHack = HorizontalScrollView(this)
            // fillViewport stretches a narrow layout to the bar's width, while a wider one scrolls
            // horizontally.
            scrollbarHack.setFillViewport(true)
            scrollbarHack.addView(bottomBarLayout)
            bottombar.addView(scrollbarHack)
            customBottomBar = scrollbarHack
            bottombar.setVisibility(View.VISIBLE)
        }
    }
}
