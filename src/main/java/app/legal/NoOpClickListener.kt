/*
 * Stateless dialog click listener that ignores clicks; the dialog still closes on its own.
 */
package app.legal

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
