/*
 * Describes a Serializable window whose Android views, context and tab are @Transient, so they are
 * lost on serialization and rebuilt by init(AppContext). init inflates a layout with a content
 * frame and a bottom frame, builds an ActionBar filled from the window's annotated actions and a
 * BottomActionBar, then runs the subclass init() and applies settings. After deserialization,
 * restore(context) must run before any view is used. open() requires init first and hands the
 * window to the WindowManager. saveBundle stores a marshalled Bundle as serializable bytes that
 * restoreBundle reads back later.
 */
package com.daltalin.app.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.daltalin.app.core.AppContext
import com.daltalin.ui.Action
import com.daltalin.ui.ActionBar
import com.daltalin.ui.ActionMenu
import com.daltalin.ui.BottomActionBar
import com.daltalin.ui.Toolbar
import com.qamar.terminal.R
import java.io.Serializable
import unnamed.ActionScanner
import unnamed.SettingInjector
import unnamed.ToolbarMenus

open class Window : Serializable {
	@Transient
	var tab: Tab? = null

	var isMainWindow: Boolean = false
		set(main) {
			field = main

			// The setter can run before init has built the action bar; in that case init
			// deactivates the close action itself when isMainWindow is set.
			if (!::actionBar.isInitialized) return

			// The !! throws if the menu has no close action.
			val item = actionBar.menu.findActionById(R.id.action_close)!!
			if (main) {
				// Deactivate close action for main window
				menu.deactivateAction(item)
			} else {
				menu.activateAction(item)
			}
		}

	@Transient
	open var icon: Int = 0
		set(icon) {
			field = icon
			tab?.icon = icon
		}

	open var title: String = ""
		set(title) {
			field = title
			tab?.title = title
		}

	@Transient
	private var initialized: Boolean = false
	/**
	 * Not transient, so it survives serialization; restore() uses it to mark a window as restored
	 * only if it had been built before it was saved.
	 */
	private var everInitialized: Boolean = false
	private var bundleData: ByteArray? = null
	/**
	 * -1 means no bundle has been saved yet.
	 */
	private var bundleApiLevel: Int = -1

	var showTabs: Boolean = false

	/**
	 * Transient, as it may hold a view; init(AppContext) sets it again.
	 */
	@Transient
	private var defaultBottom: Any? = null

	@Transient
	lateinit var context: AppContext

	@Transient
	private lateinit var layout: LinearLayout
	@Transient
	private lateinit var contentFrame: FrameLayout
	@Transient
	lateinit var actionBar: ActionBar
	@Transient
	private lateinit var bottomFrame: FrameLayout
	@Transient
	protected lateinit var bottomBar: BottomActionBar

	@Transient
	var isRestored: Boolean = false

	protected val TAG: String = javaClass.simpleName ?: "object"

	val isInitialized: Boolean
		get() = initialized

	open val preferredSlot: WindowManager.SlotId
		get() = WindowManager.SlotId.SLOT_MAIN

	val windowManager: WindowManager
		get() = context.windowManager

	open val isOpen: Boolean
		get() {
			// Scans every slot, so the window counts as open if any slot holds it.
			for (slot in context.windowManager.getSlots()) {
				if (slot.containsWindow(this)) return true
			}
			return false
		}

	val slot: WindowSlot?
		get() {
			// Walks up the tab view's parent chain to the nearest WindowSlot; null while the tab
			// or its view is absent or not attached under a slot.
			if (tab?.tabView == null) return null

			var view = tab!!.tabView!!.parent
			while (view != null) {
				if (view is WindowSlot) return view
				view = view.parent
			}

			return null
		}

	private var restorable: Boolean = true

	open fun isRestorable(): Boolean = restorable

	open fun setRestorable(restorable: Boolean) {
		this.restorable = restorable
	}

	/**
	 * Starts as preferredSlot and then follows the slot the window is inserted into or dropped on.
	 */
	var originalSlot: WindowManager.SlotId = preferredSlot

	protected val menu: ActionMenu
		get() = actionBar.menu

	private fun setInitialized(initialized: Boolean) {
		this.initialized = initialized

		if (initialized) everInitialized = true
	}

	fun init(context: AppContext) {
		// Repeated calls do nothing. Because initialized is transient, a deserialized window reads
		// false here and rebuilds its views.
		if (initialized) {
			return
		}

		this.context = context

		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		layout = inflater.inflate(R.layout.window, null) as LinearLayout
		contentFrame = layout.findViewById(R.id.window_content)
		bottomFrame = layout.findViewById(R.id.window_bottom)

		actionBar = ActionBar(context)
		actionBar.menuButton.setOnClickListener { windowManager.showMenu() }

		ActionScanner.addActionsTo(
				context,
				this, actionBar.menu)
		bottomBar = BottomActionBar(context)
		// The default is stored as an Int group, so hideBottom falls back to this group; if the
		// group has no actions, the bottom frame stays empty.
		setDefaultBottom(-2)

		if (isMainWindow) {
			menu.deactivateAction(R.id.action_close)
		}

		// A tab kept from earlier is reused; only a missing one is created and linked back to this
		// window.
		if (tab == null) {
			tab = Tab(context)
			tab!!.window = this
		}

		// Subclass setup runs after the action bar, bottom bar and tab exist, and before settings
		// are applied to the window.
		init()

		// Apply user settings
		SettingInjector.applySettings(context, this)

		setInitialized(true)
	}

	internal fun restore() {
		if (everInitialized) {
			isRestored = true
		}
		// Needs context already set; otherwise the lateinit read throws. restore(context) sets it
		// first.
		init(this.context)
		windowManager.registerRestoredWindow(this)
		onRestore()
	}

	fun restore(context: AppContext) {
		this.context = context
		restore()
	}

	protected open fun init() {}

	open fun open() {
		if (!isOpen) {
			// A window that is not open must have been initialized; an open one is only brought to
			// front.
			if (!initialized) throw IllegalStateException("init(AppContext) not called")
			windowManager.addWindow(this)
		} else {
			windowManager.showWindow(this)
		}
	}

	/**
	 * Opens the window and sets whether it is restorable
	 */
	fun open(isRestorable: Boolean) {
		open()
		// The restorable flag is set after opening, so addWindow sees the previous value.
		setRestorable(isRestorable)
	}

	fun openAt(index: Int) {
		context.windowManager.addWindow(this, index)
	}

	fun show() {
		// Throws if the window is not inside a slot.
		slot!!.setCurrentWindow(this)
	}

	open fun close() {
		windowManager.removeWindow(this)
		onClose()
	}

	@Action(R.id.action_close, R.drawable.ic_close_black_24dp, R.string.close, order = 1000,
			showAsAction = Action.ShowAsAction.ALWAYS)
	protected fun Close() {
		close()
	}

	open fun setContent(view: View) {
		contentFrame.removeAllViews()
		contentFrame.addView(view)
	}

	open fun setContent(layoutId: Int) {
		// The slot is passed only as the parent for layout parameters, since setContent(layoutId,
		// parent) inflates without attaching.
		val slot = this.windowManager.findSlot(this.preferredSlot, true)
		setContent(layoutId, slot!!)
	}

	fun setContent(layoutId: Int, parent: ViewGroup) {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val content = inflater.inflate(layoutId, parent, false)
		setContent(content)
	}

	fun getContent(): View? {
		// Returns the whole window layout, whereas asView returns only the content frame.
		return layout
	}

	fun setDefaultBottom(resId: Int) {
		this.defaultBottom = resId
		showBottom(resId)
	}

	fun setDefaultBottom(v: View) {
		this.defaultBottom = v
		showBottom(v)
	}

	fun toggleBottom(v: View): Boolean {
		val visible = bottomFrame.getChildAt(0)
		// For views, this equals check is an identity check, so a second call with the same view
		// hides it.
		if (v == visible) {
			hideBottom()
			return false
		} else {
			showBottom(v)
			return true
		}
	}

	/**
	 * Shows the action group resId in the bottom bar
	 * If the visible bottom toolbar already shows that group, hides it
	 * @param resId The action group id
	 */
	fun toggleBottom(resId: Int): Boolean {
		val visible = bottomFrame.getChildAt(0)
		if (visible is Toolbar && ToolbarMenus.toolbarHasGroup(visible, resId)) {
			hideBottom()
			return false
		} else {
			showBottom(resId)
			return true
		}
	}

	fun showBottom(group: Int) {
		bottomBar.menu.clear()
		ActionScanner.addActionsToMenu(this.context, this, bottomBar.menu, group)
		bottomFrame.removeAllViews()
		// The bar is attached only when the group produced actions, so an empty group leaves the
		// bottom frame blank.
		if (bottomBar.menu.size() > 0) {
			bottomFrame.addView(bottomBar)
		}
	}

	fun showBottom(bottomView: View) {
		bottomFrame.removeAllViews()
		bottomFrame.addView(bottomView)
		bottomView.requestFocus()
	}

	fun hideBottom(showDefault: Boolean = true) {
		// Nothing is shown, so there is nothing to hide and no default is restored.
		if (bottomFrame.childCount == 0) return

		val oldBottom = bottomFrame.getChildAt(0)
		bottomFrame.removeAllViews()

		if (!showDefault) return

		val localDef = defaultBottom

		// If the view just hidden was the default (the same view, or a toolbar showing the default
		// group), return without re-showing it. This lets a toggle turn the default off.
		if (localDef == oldBottom) return
		if (oldBottom is Toolbar && localDef is Int && ToolbarMenus.toolbarHasGroup(oldBottom, localDef)) return

		// If default is null, no new bottom will be shown
		if (localDef != null) {
			if (localDef is Int) {
				showBottom(localDef)
			} else {
				showBottom(localDef as View)
			}
		}
	}

	fun <T : View> findViewById(id: Int): T {
		return contentFrame.findViewById<T>(id)
	}

	fun asView(): View? {
		return contentFrame
	}

	open fun onResume() {}
	open fun onPause() {}
	internal open fun onVisible() {}
	internal open fun onHide() {}
	open fun onDestroy() {}

	internal open fun onClose() {}
	internal open fun onRestore() {}
	internal open fun onSerialize() {}
	internal open fun onDeserialize() {}

	fun enableProgressBar(enable: Boolean) {
		actionBar.setProgressVisible(enable)
	}

	protected fun saveBundle(bundle: Bundle) {
		// The bundle is flattened into a byte array, so it can be stored in the serializable
		// bundleData field.
		val parcel = Parcel.obtain()
		bundle.writeToParcel(parcel, 0)
		bundleData = parcel.marshall()
		bundleApiLevel = AppContext.apiLevel
		parcel.recycle()
	}

	protected fun restoreBundle(): Bundle? {
		// The bytes are read back only on the same API level they were written on; otherwise the
		// result is null.
		if (bundleData == null || bundleApiLevel != AppContext.apiLevel) return null

		val parcel = Parcel.obtain()
		parcel.unmarshall(bundleData, 0, bundleData!!.size)
		parcel.setDataPosition(0)
		val bundle = parcel.readBundle(javaClass.classLoader)
		parcel.recycle()

		// An empty bundle is reported as null, the same as no bundle.
		return if (bundle != null && !bundle.isEmpty) bundle else null
	}

	companion object {
		/**
		 * The fixed serialVersionUID keeps previously saved windows readable as long as the class
		 * stays compatible.
		 */
		const val serialVersionUID: Long = 0
	}
}
