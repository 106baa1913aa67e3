/*
 * Shared helpers for the Robolectric tests. Most action helpers (launch, click, dialog,
 * chooseItem) drain the main looper after they act, so posted work such as fragment transactions
 * and activity starts is done before assertions run. type only sets text and does not idle.
 */
package com.fenvania.nikesh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * With the default of zero seconds, only tasks already due are run.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * setup() drives the activity through create, start and resume before the looper is drained.
 */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/**
 * Robolectric removes the intent it returns from its queue, so a second call gives the next
 * started activity, or null.
 */
fun Activity.nextStarted(): String? = shadowOf(this).nextStartedActivity?.component?.className

fun Activity.click(id: Int) { findViewById<android.view.View>(id).performClick(); idle() }

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The dialog fragment that the activity shows under this tag, once it is on screen. */
fun FragmentActivity.dialog(tag: String): DialogFragment {
    idle()
    // Searches top-level fragments plus one level of child fragments. first throws if no tag
    // matches, and the cast throws if the match is not a DialogFragment.
    return supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        .first { it.tag == tag } as DialogFragment
}

fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

/**
 * The title is passed as both of the first two constructor arguments. customerId defaults to null.
 */
fun tx(title: String, amount: Double, isIncome: Boolean, category: String = "", account: String = "ক্যাশ", customerId: String? = null) =
    DataManager.addTransaction(context, Transaction(title, title, amount, isIncome, "আজ", category, account, customerId))

/** Picks an entry of the list dialog on screen, as a tap on it does. */
fun chooseItem(index: Int) {
    // Only AppCompat and framework AlertDialogs get the item click. With any other dialog, or
    // none, the looper is still drained.
    when (val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
        is androidx.appcompat.app.AlertDialog -> dialog.listView.performItemClick(null, index, 0)
        is android.app.AlertDialog -> dialog.listView.performItemClick(null, index, 0)
    }
    idle()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }

fun View.error(id: Int): String? = findViewById<EditText>(id).error?.toString()

/**
 * Returns the layout's direct children in display order. The list is empty when it has none.
 */
fun View.rows(id: Int): List<View> = findViewById<android.widget.LinearLayout>(id).let { ll -> (0 until ll.childCount).map { ll.getChildAt(it) } }
